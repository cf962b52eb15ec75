/*
 * Builds the CryptLex version of the manual activation dialog: a heading and an instruction label,
 * then a web choice and a mail choice as radio buttons, each with a button beside it. Both buttons
 * work through the LicenseManager passed in. They use the request URL and the manual request
 * string for activation or deactivation, chosen by the flag. The mail text is the superclass body
 * with that request string appended.
 */
package license.gui;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import license.LicenceManualActivation_Dialog;
import license.LicenseManager;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

public class CryptLexManualActivationDialog extends LicenceManualActivation_Dialog {

    public CryptLexManualActivationDialog(JDialog parent, boolean activation, String hostname, String hardwareIDStr, LicenseManager manager) {
        super(parent, activation, hostname, hardwareIDStr, manager);
    }

    @Override
    protected void createContentDialog(boolean ongoingActivation, String hostname, LicenseManager manager) {
        // The window is fixed at 672x425 at position 100,100. The MigLayout has a narrow first
        // column, an auto-sized second column and a growing third column. Its rows hold the
        // heading, the instructions, the web choice, the mail choice and a growing last row.
        setBounds(100, 100, 672, 425);
        getContentPane().setLayout(new BorderLayout());
        this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(this.contentPanel, BorderLayout.CENTER);
        this.contentPanel.setLayout(new MigLayout("", "[20px:n][][291.00,grow]", "[19.00px:n,top][30.00][55.00][][::60px,grow]"));
        String text = "";
        text = Translation.getString("LicenceManualActivation_Dialog.ttc.1");//$NON-NLS-1$
        // Deactivation replaces the heading with the second text key; activation keeps the first.
        if (ongoingActivation == false)
            text = Translation.getString("LicenceManualActivation_Dialog.ttc.2");//$NON-NLS-1$
        JLabel lblNewLabel = new JLabel(text);
        this.contentPanel.add(lblNewLabel, "cell 0 0 3 1");
        JLabel lblLactivationManuellePeut = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.3"));//$NON-NLS-1$
        this.contentPanel.add(lblLactivationManuellePeut, "cell 0 1 2 1,aligny top");
        // The web choice goes in row 2 and the mail choice in row 3, matching the cell constraints
        // each helper uses.
        addActivationOnWeb(ongoingActivation, manager);

        addActivationByMail(ongoingActivation, hostname, manager);
        addCloseButton();
    }


    @Override
    protected void addActivationOnWeb(boolean ongoingActivation, LicenseManager manager) {
        String text = ongoingActivation ? Translation.getString("LicenceManualActivation_Dialog.ttc.activateByWeb") : Translation.getString(
                "LicenceManualActivation_Dialog.ttc.deactivateByWeb"); //$NON-NLS-1$

        JRadioButton rdbtnNewRadioButton = new JRadioButton(text);
        // The web option starts selected. Both radio buttons join the shared buttonGroup, so
        // picking one clears the other.
        rdbtnNewRadioButton.setSelected(true);
        this.buttonGroup.add(rdbtnNewRadioButton);
        this.contentPanel.add(rdbtnNewRadioButton, "cell 0 2 2 1");

        // The URL is fetched once while the dialog is built. The button label shows only its host,
        // and the click handler reuses the same URL object.
        URL webSiteUrl = manager.getUrlForManualRequest(ongoingActivation);
        String host = "<HTML><BODY><center>" + Translation.getString("LicenceManualActivation_Dialog.ttc.7") + "<BR>" + webSiteUrl.getHost() + "</center></BODY></HTML>";
        JButton btn_onlineManualActivation = new JButton(host);
        btn_onlineManualActivation.setVerticalAlignment(SwingConstants.TOP);
        // The request string is fetched when the button is clicked, not when the dialog is built.
        btn_onlineManualActivation.addActionListener(e -> openActivationWebSite(webSiteUrl, manager.getManualRequestString(ongoingActivation)));
        this.contentPanel.add(btn_onlineManualActivation, "cell 2 2");
    }

    @Override
    protected void addActivationByMail(boolean ongoingActivation, String hostname, LicenseManager manager) {
        String text = ongoingActivation ? Translation.getString("LicenceManualActivation_Dialog.ttc.activateByMail") : Translation
                .getString("LicenceManualActivation_Dialog.ttc.deactivateByMail");//$NON-NLS-1$
        JRadioButton radioButton = new JRadioButton(text);
        this.buttonGroup.add(radioButton);
        this.contentPanel.add(radioButton, "cell 0 3 2 1");

        text = ongoingActivation ? Translation.getString("LicenceManualActivation_Dialog.ttc.14") : Translation
                .getString("LicenceManualActivation_Dialog.ttc.15");//$NON-NLS-1$

        JButton btnObtenirLeCode = new JButton(text);
        // The mail request is assembled only on click, through the inherited askActivationByMail.
        btnObtenirLeCode.addActionListener(event -> askActivationByMail(ongoingActivation, hostname, manager));
        this.contentPanel.add(btnObtenirLeCode, "cell 2 3,growx");
    }

    @Override
    public String createContentMail(boolean ongoingActivation, String hostname, LicenseManager manager) {
        // The result is the superclass mail body followed by a "Request :" line and the manager's
        // request string, each line ended with CRLF.
        String contentBase = super.createContentMail(ongoingActivation, hostname, manager);
        StringBuilder builder = new StringBuilder(contentBase);
        builder.append("Request :\r\n");
        builder.append(manager.getManualRequestString(ongoingActivation)).append("\r\n");

        return builder.toString();
    }

}
