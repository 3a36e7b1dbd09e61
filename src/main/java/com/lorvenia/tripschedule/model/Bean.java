/*
 * Empty base type shared by Config, Model, RestaurantInfo and Route.
 */
package com.lorvenia.tripschedule.model;

public class Bean {
}
