package com.galdara.taxi.fragments;

/**
 * Declared so that the screens that open it compile; its issue completes it.
 */
public class RouteFragment extends BaseFragment {
}
