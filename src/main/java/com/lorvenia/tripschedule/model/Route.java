/*
 * Holds one route from the return list parsed by PojoParser.parseRoutes. It has read-only server
 * fields plus a shouldDelete flag that the client can set.
 */
package com.lorvenia.tripschedule.model;

public class Route extends Bean {
	private String comment;
	private String start_time;
	private String route_name;
	private String route_id;
	private String image_url;
	private String end_time;
	/**
	 * Starts false. Gson would also set it if the JSON carried a shouldDelete key.
	 */
	private boolean shouldDelete = false;

	public String getComment() {
		return comment;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getRoute_name() {
		return route_name;
	}

	public String getRoute_id() {
		return route_id;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getEnd_time() {
		return end_time;
	}

	public boolean shouldDelete() {
		return shouldDelete;
	}

	public void setShouldDelete(boolean shouldDelete) {
		this.shouldDelete = shouldDelete;
	}
}
