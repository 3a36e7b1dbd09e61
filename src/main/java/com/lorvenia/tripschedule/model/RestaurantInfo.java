/*
 * Public fields for one restaurant item, parsed by PojoParser.parseRestaurants. Keys missing from
 * the JSON keep the initial values below.
 */
package com.lorvenia.tripschedule.model;

public class RestaurantInfo extends Bean {
	public String food_name = "重庆大碗菜";
	public String product_url = "http://tuan.ctrip.com/group/77167.html";
	public String product_id = "77167";
	public String price = "46.7";
	public String descriptions = "descriptions";
	public String picture_url;

}
