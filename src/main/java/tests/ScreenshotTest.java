/*
 * Opens a small test window whose button shows the screenshot approval pane for that window.
 * Beforehand it installs the system look and feel, printing any failure and carrying on, and
 * registers a LocalConfig as the roaming config on ClientImpl.
 */
package tests;

import de.bravania.client.ClientImpl;
import de.bravania.client.LocalConfig;
import de.bravania.client.tools.screenshot.ScreenshotPane;
import de.bravania.client.ui.components.KFZFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ScreenshotTest
{

	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The config is backed by a file TODELETE under /tmp and is set synchronous before
		// ClientImpl receives it.
		LocalConfig c = new LocalConfig(new File("/tmp","TODELETE"),"temporär");
		c.setSynchronous(true);
		ClientImpl.setRoamingConfig(c);
		final KFZFrame test = new KFZFrame("Screenshot Tester");
		test.setDefaultCloseOperation(KFZFrame.EXIT_ON_CLOSE);
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel("TEST"), BorderLayout.CENTER);
		JButton b = new JButton("Screenshot erstellen");
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ScreenshotPane.showApproveScreenshotPane(test);
			}
			
		});
		p.add(b, BorderLayout.SOUTH);
		test.setContentPane(p);
		test.setSize(400, 200);
		test.setLocationRelativeTo(null);
		test.setVisible(true);
		
	}

}
