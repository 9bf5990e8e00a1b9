/*
 * Shows a progress dialog with a title and message for five seconds, then disposes of it.
 */
package tests;

import de.bravania.client.ui.ProgressDialogControl;
import de.bravania.client.ui.UIUtils;

public class ProgressDialogTest
{

	public static void main(String[] args)
		throws InterruptedException
	{
		ProgressDialogControl ctl = UIUtils.createProgressDialog(null, "Test", "Das ist eine fieser Möp!");
		ctl.setVisible(true);
		Thread.sleep(5000);
		ctl.dispose();
	}

}
