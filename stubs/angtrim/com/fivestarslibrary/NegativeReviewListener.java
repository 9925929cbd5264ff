// Stand-in for the five-stars rating library's NegativeReviewListener (the library is not served): told of a rating
// below the upper bound, in place of the mail to support.
package angtrim.com.fivestarslibrary;

public interface NegativeReviewListener {
	void onNegativeReview(int stars);
}
