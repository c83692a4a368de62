/*
 * Declares an empty class in the app package.
 */
package com.vellavik.triocc;

public class AlexView {
}
