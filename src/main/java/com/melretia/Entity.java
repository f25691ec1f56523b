package com.melretia;

/**
 * Empty base of MenuItem.
 */
public class Entity {
}
