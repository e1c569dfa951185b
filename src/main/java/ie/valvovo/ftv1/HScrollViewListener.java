/*
 * Declares one callback receiving an ObservableHScrollView and four integers.
 */
package ie.valvovo.ftv1;

public interface HScrollViewListener 
{
	void onScrollChanged(
    	ObservableHScrollView v, 
        int l, 
        int t, 
        int oldl, 
        int oldt);
}
