package com.chartboost.sdk;

/** Stand-in for Chartboost's delegate, which is not served: the project overrides none of it. */
public abstract class ChartboostDelegate {
}
