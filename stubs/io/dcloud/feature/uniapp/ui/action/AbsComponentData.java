package io.dcloud.feature.uniapp.ui.action;

/**
 * Stand-in for the uni-app runtime: the page's data for a component.
 */
public abstract class AbsComponentData {
}
