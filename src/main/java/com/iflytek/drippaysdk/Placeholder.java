/*
 * An empty package-private class with no members.
 */
package com.iflytek.drippaysdk;

class Placeholder {}
