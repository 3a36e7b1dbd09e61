/*
 * Holds one schedule item of any of five kinds (plane, hotel, sight, train, taxi) as flat String
 * fields. Gson fills these fields from the response's return list in PojoParser.parseModels.
 * getType converts the server's 1-based type into the 0-based TYPE_ constants. DateUtils uses that
 * result to choose which fields hold an item's start and end times. The class is Serializable, and
 * its fields are only Strings plus one boolean.
 */
package com.lorvenia.tripschedule.model;

import java.io.Serializable;

public class Model extends Bean implements Serializable {

	/**
	 * Equals the number of TYPE_ constants, which run from 0 to 4.
	 */
	public static final int TYPE_COUNT = 5;

	/**
	 * TYPE_ values are the results of getType, one below the server's codes, so a server type of 1
	 * gives TYPE_PLANE.
	 */
	public static final int TYPE_PLANE = 0;
	public static final int TYPE_HOTEL = 1;
	public static final int TYPE_SIGHT = 2;
	public static final int TYPE_TRAIN = 3;
	public static final int TYPE_TAXI = 4;

	// general
	private String type;// 类型 1 机票，2酒店，3景点，4火车，5打车
	private String source_id;
	private String source_type;
	private String name;
	private String lat;
	private String lon;
	// special
	// type=1
	private String take_off_time;
	private String land_time;
	private String from_airport;
	private String from_airport_address;
	private String from_airport_phone;
	private String to_airport_address;
	private String to_airport_phone;
	private String to_airport;
	private String airlines;
	private String flight_number;
	// type=2
	private String hotel_name;
	private String address;
	private String checkin_time;
	/**
	 * DateUtils reads checkout_time as a date alone and appends a midnight time to it.
	 */
	private String checkout_time;
	/**
	 * DateUtils treats latest_time, not checkin_time, as a hotel's start time.
	 */
	private String latest_time;
	private String room_number;
	private String phone;
	/**
	 * DateUtils reads play_time as both the start and the end of a sight item.
	 */
	private String play_time;
	/**
	 * DateUtils uses go_off_time and arrival_time as a train's start and end times.
	 */
	private String go_off_time;
	private String arrival_time;
	private String from_trainstation;
	private String to_trainstation;
	private String train_number;
	private String from_city;
	private String grade;
	private String to_city;
	private String id_card;

	private String card_type;
	private String seat;// 仓位
	
	private String company;
	private String carType;
	private String orderNumber;
	private String shopAddr;//上车地点address
	private String runTime;//上车地点营业时间
	/**
	 * DateUtils uses getTime and returnTime as a taxi item's start and end times.
	 */
	private String returnTime;//下车时间
	private String getTime;//用车时间
	private String returnShop;
	private String returnShopAddr;
	private String returnShopPhone;
	private String returnShopRuntime;//返回机场营业时间
	private String shopName;

	/**
	 * Public and mutable, unlike the other fields, and it starts false.
	 */
	public boolean selected = false;

	public String getReturnShop()
	{
		return returnShop;
	}
	
	public String getReturnShopAddr()
	{
		return returnShopAddr;
	}
	
	public String getReturnShopPhone()
	{
		return returnShopPhone;
	}
	
	public String getReturnShopRuntime()
	{
		return returnShopRuntime;
	}
	
	public String getFrom_airport_phone()
	{
		return from_airport_phone;
	}
	
	public String getFrom_airport_address()
	{
		return from_airport_address;
	}
	
	public String getTo_airport_address()
	{
		return to_airport_address;
	}
	
	public String getTo_airport_phone()
	{
		return to_airport_phone;
	}
	
	public String getShopName()
	{
		return shopName;
	}
	public String getGetTime()
	{
		return getTime;
	}
	public String getCompany()
	{
		return company;
	}
	
	public String getCarType()
	{
		return carType;
	}
	
	public String getOrderNumber()
	{
		return orderNumber;
	}
	public String getRunTime()
	{
		return runTime;
	}
	
	
	public String getShopAddr()
	{
		return shopAddr;
	}
	
	public String getReturnTime()
	{
		return returnTime;
	}
	public String getName() {
		return name;
	}

	// 根据type,服务器返回值为1到5，客户端全部减一
	public int getType() {
		// For example, server type "4" gives 3, which is TYPE_TRAIN. A null or non-numeric type
		// makes parseInt throw NumberFormatException, and so do the DateUtils start and end
		// helpers that call this.
		return Integer.parseInt(type) - 1;
	}

	public String getOriType() {
		// Returns the raw 1-based server value, without the shift that getType applies.
		return type;
	}

	public String getTake_off_time() {
		return take_off_time;
	}

	public String getLand_time() {
		return land_time;
	}

	public String getFrom_airport() {
		return from_airport;
	}

	public String getTo_airport() {
		return to_airport;
	}

	public String getAirlines() {
		return airlines;
	}

	public String getFlight_number() {
		return flight_number;
	}

	public String getHotel_name() {
		return hotel_name;
	}

	public String getLatest_time() {
		return latest_time;
	}

	public String getCheckin_time() {
		return checkin_time;
	}

	public String getCheckout_time() {
		return checkout_time;
	}

	public String getRoom_number() {
		return room_number;
	}

	public String getSight_name() {
		return sight_name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getGrade() {
		return grade;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getPlay_time() {
		return play_time;
	}

	public String getGo_off_time() {
		return go_off_time;
	}

	public String getArrival_time() {
		return arrival_time;
	}

	public String getFrom_city() {
		return from_city;
	}

	public String getTo_city() {
		return to_city;
	}

	public String getFrom_trainstation() {
		return from_trainstation;
	}

	public String getTo_trainstation() {
		return to_trainstation;
	}

	public String getTrain_number() {
		return train_number;
	}

	public String getSource_id() {
		return source_id;
	}

	public String getSource_type() {
		return source_type;
	}

	public String getId_card() {
		return id_card;
	}

	public String getCard_type() {
		return card_type;
	}

	public String getSeat() {
		return seat;
	}

	/**
	 * Declared after the getters, which matters neither to Java nor to Gson's field mapping.
	 */
	private String sight_name;

}
