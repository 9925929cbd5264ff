// Stand-in for the five-stars rating library's FiveStarsDialog (the library is not served): an AlertDialog with the
// title, the rate text, a five-star RatingBar, OK and Cancel.
// - showAfter(n) counts the calls in SharedPreferences and shows the dialog on the n-th and later ones, until a
//   rating is given; Cancel starts the count again.
// - OK with N stars: the ReviewListener is told the rating. N at or above the upper bound, or any N in force mode,
//   opens the app's store page (ACTION_VIEW); below it, the NegativeReviewListener is told, or else a mail to the
//   support address is composed.
package angtrim.com.fivestarslibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

public class FiveStarsDialog {

	private static final String PREFS = "five_stars_dialog";
	private static final String LAUNCHES = "launches";
	private static final String RATED = "rated";

	private final Context context;
	private final String supportEmail;
	private String title;
	private String rateText;
	private boolean forceMode;
	private int upperBound = 3;
	private NegativeReviewListener negativeReviewListener;
	private ReviewListener reviewListener;

	public FiveStarsDialog(Context context, String supportEmail) {
		this.context = context;
		this.supportEmail = supportEmail;
	}

	public FiveStarsDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public FiveStarsDialog setRateText(String rateText) {
		this.rateText = rateText;
		return this;
	}

	public FiveStarsDialog setForceMode(boolean forceMode) {
		this.forceMode = forceMode;
		return this;
	}

	public FiveStarsDialog setUpperBound(int upperBound) {
		this.upperBound = upperBound;
		return this;
	}

	public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
		this.negativeReviewListener = listener;
		return this;
	}

	public FiveStarsDialog setReviewListener(ReviewListener listener) {
		this.reviewListener = listener;
		return this;
	}

	public void showAfter(int numberOfAccess) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(RATED, false)) {
			return;
		}
		int launches = prefs.getInt(LAUNCHES, 0) + 1;
		prefs.edit().putInt(LAUNCHES, launches).apply();
		if (launches < numberOfAccess) {
			return;
		}
		final RatingBar stars = new RatingBar(context);
		stars.setNumStars(5);
		stars.setStepSize(1);
		FrameLayout frame = new FrameLayout(context);
		frame.addView(stars, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(rateText)
				.setView(frame)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> rate((int) stars.getRating(), prefs))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> prefs.edit().putInt(LAUNCHES, 0).apply())
				.show();
	}

	private void rate(int stars, SharedPreferences prefs) {
		prefs.edit().putBoolean(RATED, true).apply();
		if (reviewListener != null) {
			reviewListener.onReview(stars);
		}
		if (stars >= upperBound || forceMode) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
		} else if (negativeReviewListener != null) {
			negativeReviewListener.onNegativeReview(stars);
		} else {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null)));
		}
	}
}
