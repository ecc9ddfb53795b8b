/*
 * Choices are Gradient, Simple and Poster; declaration order fixes ordinals.
 */
package com.belnovo.diodos.store.model;

/** Visual style for the dashboard. */
public enum DashboardTheme {
    Gradient,
    Simple,
    Poster
}
