/*
 * A bare holder with no checks: every field starts null and stays null until its setter runs,
 * setters store any value as given, null or empty included, and getters return it unchanged.
 */
package com.elvafen.freehindiradio.model;

/**
 * One radio station of assets/radios.xml: its name, the drawable named by its image, its stream
 * address and a line about it.
 */
public class Station 
{
	private String name, icon, url, detail;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getDetail() { return detail; }
	public void setDetail(String detail) { this.detail = detail; }
}
