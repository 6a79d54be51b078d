/*
 * Declares a package-private class with no fields or methods.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.util;

class HashEntry {
}
