package io.dcloud.feature.uniapp.ui.component;

/**
 * Stand-in for the uni-app runtime: the container that holds a component on the page.
 */
public abstract class AbsVContainer {
}
