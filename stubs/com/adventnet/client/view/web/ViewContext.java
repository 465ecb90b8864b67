// Stand-in for the client framework's ViewContext: only the members this code calls.
package com.adventnet.client.view.web;

/** The context of a list view on a page; held as a page attribute. */
public class ViewContext {
}
