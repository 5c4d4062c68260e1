/*
 * Lists four feed sections. Each pairs a display label with a fixed integer code from 1 to 4,
 * exposed both as the public value field and through getValue.
 */
package com.peldevo.doudou.model;

public enum SectionType {
	HOT("热门", 1),   
	TAG("广场分类", 2), 
	LIKE("我的喜欢", 3), 
	PUBLISH("我的发布", 4); 
	
	public final int value;
	private final String name;
	
	private SectionType(String name, int value) {
	    this.name = name;
	    this.value = value;
	}
	
	public String getName(){
	    return name;
	}
	public int getValue(){
	    return value;
	}
}
