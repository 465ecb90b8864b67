// Stand-in for the framework's CustomViewManager (list views): only the members this code calls.
package com.adventnet.customview;

/** The framework's custom view engine is not part of this program; it is only held and handed on. */
public class CustomViewManager {
}
