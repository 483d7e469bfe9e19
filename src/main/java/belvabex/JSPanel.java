package belvabex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel holding a script text area
 *
 */
public class JSPanel extends JPanel {

    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

    /** Creates new panel */
    public JSPanel() {
        initComponents();
    }

    /**
     * Access to the script text
     * @return the text
     */
    public final String getText() {
        return jTextArea1.getText();
    }

    /**
     * Mutate the script text
     * @param text The text to set
     */
    public final void setText(String text) {
        jTextArea1.setText(text);
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        // A 5-pixel empty margin surrounds the text area.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Minimum and preferred size are both 800x480, so layouts cannot shrink the panel below
        // that.
        setMinimumSize(new Dimension(800, 480));
        setPreferredSize(new Dimension(800, 480));
        setLayout(new BorderLayout());

        jTextArea1.setColumns(20);
        // A monospaced font with 4-column tabs keeps script indentation aligned.
        jTextArea1.setFont(new Font("Monospaced", Font.PLAIN, 12));
        jTextArea1.setRows(5);
        jTextArea1.setTabSize(4);
        jScrollPane1.setViewportView(jTextArea1);

        add(jScrollPane1, BorderLayout.CENTER);
    }
}
