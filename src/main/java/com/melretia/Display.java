package com.melretia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Shows either the game view or a TextBox, as an Android dialog with a text field and a button
 * for each command.
 */
public final class Display {
    private final GameContext context;
    AlertDialog textDialog;
    EditText textField;

    public Display(GameContext context) {
        this.context = context;
    }

    public void setCurrent(Object displayable) {
        context.runOnUiThread(() -> {
            if (textDialog != null) {
                textDialog.dismiss();
                textDialog = null;
            }
            if (displayable instanceof TextBox) {
                show((TextBox) displayable);
            }
        });
    }

    private void show(TextBox box) {
        textField = new EditText(context);
        textField.setText(box.text);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(box.title)
                .setView(textField).setCancelable(false);
        for (int i = 0; i < box.commands.size(); i++) {
            Event command = (Event) box.commands.elementAt(i);
            // Every button closes the Android dialog, so the game view is shown again (the
            // program restores it itself only after OK).
            DialogInterface.OnClickListener click = (d, which) -> {
                box.text = textField.getText().toString();
                context.textEntryActive = false;
                context.drawEnabled = true;
                synchronized (context) {
                    context.notifyAll();
                }
                box.listener.canvas.command(command);
            };
            CharSequence label = command.label.length() > 0 ? command.label
                    : context.getText(command.type == 4 ? android.R.string.ok : android.R.string.cancel);
            if (command.type == 4) {
                builder.setPositiveButton(label, click);
            } else {
                builder.setNegativeButton(label, click);
            }
        }
        textDialog = builder.show();
    }
}
