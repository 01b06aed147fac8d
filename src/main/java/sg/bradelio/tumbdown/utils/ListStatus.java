/*
 * Lists the states a list can be in, including empty and failed results.
 */
package sg.bradelio.tumbdown.utils;

public enum ListStatus {
    LOADING, SUCCESS, EMPTY, FAIL, SEARCH
}
