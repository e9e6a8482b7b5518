/*
 * Exception that carries an alert title along with its message; Helper.getAppException produces it
 * and BaseFragment displays it.
 */
package com.renmevel.ashley.utility;

public class AppException extends Exception {
    private final String title;

    public AppException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
