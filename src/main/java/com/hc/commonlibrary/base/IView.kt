/*
 * Empty interface that presenters use as the type of the view they attach to.
 */
package com.hc.commonlibrary.base

interface IView
