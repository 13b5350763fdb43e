/*
 * Empty abstract base class in the utils package; it declares no members.
 */
package com.hc.intelli_easy.utils;

public abstract class AbstractUtilityBase {
}
