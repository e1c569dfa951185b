package ie.valvovo.ftv1;

/**
 * Shown when the chosen channel is not in the user's package; offers the upgrade page.
 */
public class UpgradeOnPlayDialogFragment extends UpgradeDialogFragment 
{
	public UpgradeOnPlayDialogFragment()
	{
		sTitle = "Channel Not In Your Package";
		sMessage = "This channel is not in your package. Upgrade your package to watch it.";
	}
}
