// Stand-in for the five-stars rating library's ReviewListener (the library is not served): told of a good rating.
package angtrim.com.fivestarslibrary;

public interface ReviewListener {
	void onReview(int stars);
}
