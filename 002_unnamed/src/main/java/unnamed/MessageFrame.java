/*
 * Builds a small window holding a read-only text pane, a text input area and a button, placed in a
 * BorderLayout. The content type, the layout regions, the button label and the text around each
 * message all come from a static string table built once in the static block. main schedules an
 * AppLauncher on the Swing event thread instead of building the frame itself. The button passes
 * clicks to an ActionForwarder that is given this frame, and setMessage shows text in the pane.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class MessageFrame extends JFrame {

    public static void main(String[] args) {
        // Swing components must be created and changed on the event dispatch thread, which is why
        // the launcher is queued here.
        EventQueue.invokeLater(new AppLauncher());
    }

    private JPanel contentPane;


    private JTextPane textPane;
    /**
     * Create the frame.
     */
    public MessageFrame() {
        // Closing this window ends the whole JVM, not only this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 450, 300);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);

        textPane = new JTextPane();
        textPane.setContentType(strings[0]);
        textPane.setEditable(false);
        textPane.setOpaque(false);

        // BorderLayout region names come from the table, and two components added to the same
        // region would replace each other.
        contentPane.add(textPane,strings[2]);

        JTextArea inputTextArea = new JTextArea();
        contentPane.add(inputTextArea, strings[1]);


        JButton showButton = new JButton(strings[5]);
        showButton.addActionListener(
                new ActionForwarder(this));

        contentPane.add(showButton, strings[6]);

    }


    public void setMessage(String message) {
        textPane.setMaximumSize(new Dimension(100, 50));
        // The message sits between entries 3 and 4 of the table, and a null message is joined as
        // the text "null".
        textPane.setText(strings[3] + message + strings[4]);

    }

    private static final String[] strings;

    // decodes the string table
    static {
        // Each decoded chunk goes into the next of the seven slots, in order.
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\t';
        int offset = -1;
        int key = 106;
        boolean lastPart = false;
        while (true) {
            offset++;
            // A chunk starts one char after its length char, so the first chunk covers chars 0 to
            // 8, the next length is read at 9, and the next chunk starts at 10.
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                // XOR with key ^ mask undoes itself, and mask repeats every seven positions inside
                // each chunk.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // The lastPart flag ensures that the loop stops after the second block.
            if (lastPart)
                break;
            // the table continues in a second block with its own key
            data = "";
            dataLength = data.length();
            chunkLength = '\n';
            offset = -1;
            key = 12;
            lastPart = true;
        }
        strings = decoded;
    }
}
