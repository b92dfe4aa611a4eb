package wan.util.voicetrans;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Shown while a translation runs: a progress spinner and nothing else.
 */
public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
