/*
 * Builds the Swing layout of the claim window. A centre card panel holds a "results" card, which
 * is a scrolling read-only HTML editor, and a "loading" card with a message and an indeterminate
 * progress bar. A right-aligned button row sits at the bottom, and a header grid labels date, VIN
 * and order number. The constructor creates every component, so a subclass can use the protected
 * fields as soon as super returns, and the getters expose the same components.
 */
package de.bravania.client.dms.tools.hyundai.claim;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ClaimPanel extends JPanel {
    public ClaimPanel() {
        initComponents();
    }

    public JLabel getAuftragLabel() {
        return auftragLabel;
    }

    public JButton getButton() {
        return button;
    }

    public JPanel getCardPanel() {
        return cardPanel;
    }

    public JLabel getDatumLabel() {
        return datumLabel;
    }

    public JLabel getFinLabel() {
        return finLabel;
    }

    public JProgressBar getLoadingBar() {
        return loadingBar;
    }

    public JEditorPane getResultsHtmlPane() {
        return resultsHtmlPane;
    }

    public JScrollPane getResultsScrollPanel() {
        return resultsScrollPanel;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        cardPanel = new JPanel();
        resultsScrollPanel = new JScrollPane();
        resultsHtmlPane = new JEditorPane();
        loadingPanel = new JPanel();
        label8 = new JLabel();
        loadingBar = new JProgressBar();
        panel2 = new JPanel();
        button = new JButton();
        panel1 = new JPanel();
        label1 = new JLabel();
        label2 = new JLabel();
        datumLabel = new JLabel();
        label3 = new JLabel();
        finLabel = new JLabel();
        label4 = new JLabel();
        auftragLabel = new JLabel();

        //======== this ========
        setLayout(new BorderLayout());

        //======== cardPanel ========
        {
            cardPanel.setLayout(new CardLayout());

            //======== resultsScrollPanel ========
            {

                //---- resultsHtmlPane ----
                resultsHtmlPane.setContentType("text/html");
                // Read-only, so the rendered HTML can be scrolled and selected but not edited; the
                // text/html content type makes setText parse markup.
                resultsHtmlPane.setEditable(false);
                resultsScrollPanel.setViewportView(resultsHtmlPane);
            }
            // The card names "results" and "loading" are the keys callers pass to CardLayout.show;
            // as the first card added, "results" is the one shown until another is chosen.
            cardPanel.add(resultsScrollPanel, "results");

            //======== loadingPanel ========
            {
                // One filling column and two filling rows, so the message and the bar each get
                // half of the height.
                loadingPanel.setLayout(new TableLayout(new double[][]{
                    {TableLayout.FILL},
                    {TableLayout.FILL, TableLayout.FILL}}));

                //---- label8 ----
                label8.setText("Die Abfrage wird gerade durchgef"
                    + "\u00fchrt. Bitte w"
                    + "arten...");
                // Two points larger than the label's default font.
                label8.setFont(label8.getFont().deriveFont(label8.getFont().getSize() + 2f));
                // Centred horizontally and stretched over its row vertically.
                loadingPanel.add(label8, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.CENTER, TableLayout.FULL));

                //---- loadingBar ----
                loadingBar.setIndeterminate(true);
                loadingBar.setMinimumSize(new Dimension(10, 15));
                loadingBar.setPreferredSize(new Dimension(250, 15));
                loadingPanel.add(loadingBar, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.CENTER, TableLayout.CENTER));
            }
            cardPanel.add(loadingPanel, "loading");
        }
        add(cardPanel, BorderLayout.CENTER);

        //======== panel2 ========
        {
            panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));

            //---- button ----
            button.setText("text");
            // Disabled from the start; ClaimPane enables it only once a result or error is
            // rendered.
            button.setEnabled(false);
            panel2.add(button);
        }
        add(panel2, BorderLayout.SOUTH);

        //======== panel1 ========
        {
            panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
            // With hidemode 3, hidden components take no space; the first column is 100 px wide
            // and the second takes the rest.
            panel1.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[100px,fill]" +
                "[grow,fill]",
                // rows
                "[]" +
                "[]" +
                "[]" +
                "[]"));

            //---- label1 ----
            label1.setText("Serviceabfrage f\u00fcr nachstehendes Fahrzeug");
            label1.setBorder(new EmptyBorder(5, 0, 5, 0));
            // Spans both columns of the first row.
            panel1.add(label1, "cell 0 0 2 1");

            //---- label2 ----
            label2.setText("Datum:");
            panel1.add(label2, "cell 0 1");

            //---- datumLabel ----
            datumLabel.setText("22.10.2025 14:07 Uhr");
            panel1.add(datumLabel, "cell 1 1");

            //---- label3 ----
            label3.setText("FIN:");
            panel1.add(label3, "cell 0 2");

            //---- finLabel ----
            finLabel.setText("KMHKR81AFNU104329");
            // ORs BOLD into the current style, so an existing italic style is kept.
            finLabel.setFont(finLabel.getFont().deriveFont(finLabel.getFont().getStyle() | Font.BOLD));
            panel1.add(finLabel, "cell 1 2");

            //---- label4 ----
            label4.setText("Auftrag:");
            panel1.add(label4, "cell 0 3");

            //---- auftragLabel ----
            auftragLabel.setText("12345");
            panel1.add(auftragLabel, "cell 1 3");
        }
        add(panel1, BorderLayout.NORTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    protected JPanel cardPanel;
    protected JScrollPane resultsScrollPanel;
    protected JEditorPane resultsHtmlPane;
    private JPanel loadingPanel;
    private JLabel label8;
    protected JProgressBar loadingBar;
    private JPanel panel2;
    protected JButton button;
    private JPanel panel1;
    private JLabel label1;
    private JLabel label2;
    protected JLabel datumLabel;
    private JLabel label3;
    protected JLabel finLabel;
    private JLabel label4;
    protected JLabel auftragLabel;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
