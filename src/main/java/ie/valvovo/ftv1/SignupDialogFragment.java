package ie.valvovo.ftv1;

/**
 * Tells the user what signing up gives and offers to open the sign-up page.
 */
public class SignupDialogFragment extends UpgradeDialogFragment 
{
	public SignupDialogFragment()
	{
		sTitle = "Sign Up";
		sMessage = "Sign up for an account to watch live TV and replays on this device.";
		sButtonText = "Sign Up";
		sPageUrl = Configuration.signupUrl;
	}
}
