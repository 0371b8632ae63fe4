package com.melvalin.fragments;

/**
 * The jokes of the selected category (MainActivity.FRAGMENT_JOKES): shown as FragmentJokesPager shows them.
 */
public class FragmentJokes extends FragmentJokesPager {
}
