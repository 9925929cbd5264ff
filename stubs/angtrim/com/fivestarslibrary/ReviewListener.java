// Stand-in for the five-stars rating library's ReviewListener (the library is not served): told of every rating.
package angtrim.com.fivestarslibrary;

public interface ReviewListener {
	void onReview(int stars);
}
