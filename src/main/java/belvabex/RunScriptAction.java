/*
 * Shows the saved script in an editor dialog. If the user picks Run, it saves the text back to
 * script.js and runs it in a background task.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Menu action that shows the last script for editing and runs it.
 */
public class RunScriptAction extends AbstractAction {

    public RunScriptAction() {
        super("Run Script...");
        putValue(SHORT_DESCRIPTION, "Run Script");
    }

    public void actionPerformed(ActionEvent e) {
        File file = new File(BelvaBex.appDir, "script.js");
        JSPanel panel = new JSPanel();
        try {
            // The editor starts empty when no script.js exists yet.
            if (file.exists()) {
                panel.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            Object[] options = {"Run", "Cancel"};
            if (JOptionPane.showOptionDialog(BelvaBex.mainFrame, panel, "Run Script", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0) {
                // The text is saved before the task starts, so the next open shows it even if it
                // fails; if the write throws, the script does not run.
                Files.write(file.toPath(), panel.getText().getBytes(StandardCharsets.UTF_8));
                new ScriptTask(new JFrame[]{BelvaBex.mainFrame}, panel.getText()).start();
            }
        } catch (IOException ex) {
            // Read and write failures both end here; Cancel or closing the dialog writes nothing.
            FileUtil.showError(ex, null);
        }
    }
}
