package rdp.android.androidRdp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.api.talririo.R;

/**
 * Alert dialogs and the memory check shared by the remote desktop screen and the app's screens.
 * Call the dialogs on the UI thread.
 */
public class Utils {

	/**
	 * One-button message; iconId 0 shows no icon, a null listener just closes the dialog.
	 */
	public static void showMessage(Context ctx, String title, String message, int iconId,
			DialogInterface.OnClickListener ok) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(title);
		b.setMessage(message);
		if (iconId != 0)
			b.setIcon(iconId);
		b.setPositiveButton(R.string.sure, ok);
		b.show();
	}

	public static void showErrorMessage(Context ctx, String message) {
		showMessage(ctx, ctx.getString(R.string.error), message, android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * An error the session can't go on after: OK closes the activity that shows it.
	 */
	public static void showFatalErrorMessage(final Context ctx, String... messages) {
		StringBuilder sb = new StringBuilder();
		for (String m : messages) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(m);
		}
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(R.string.error);
		b.setMessage(sb.toString());
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setCancelable(false);
		b.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (ctx instanceof Activity)
					((Activity) ctx).finish();
			}
		});
		b.show();
	}

	/**
	 * Yes/No question; a null listener just closes the dialog.
	 */
	public static void showYesNoPrompt(Context ctx, String title, String message,
			DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(R.string.yes, yes);
		b.setNegativeButton(R.string.no, no);
		b.show();
	}

	public static ActivityManager.MemoryInfo getMemoryInfo(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info;
	}
}
