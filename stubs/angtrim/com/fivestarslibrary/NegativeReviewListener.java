// Stand-in for the five-stars rating library's NegativeReviewListener (the library is not served): told of a rating
// at or below the upper bound.
package angtrim.com.fivestarslibrary;

public interface NegativeReviewListener {
	void onNegativeReview(int stars);
}
