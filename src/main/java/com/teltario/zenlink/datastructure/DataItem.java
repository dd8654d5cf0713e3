/*
 * Mutable record describing one media entry: ID, type code, file and bucket names, path, content
 * and thumbnail URIs, album, artist, MIME string, size, modify date, duration and bucket item
 * count. Values are set one at a time through setters, and only some fields have getters.
 */
package com.teltario.zenlink.datastructure;

import android.net.Uri;

public class DataItem {
	private long id;
	private String album;
	private String artist;
	private String bucketname;
	/**
	 * Size, date, duration and source start at 0 and checked at false; id and bucketitemcount rely
	 * on Java's default of 0.
	 */
	private long size=0;
	private long modifydate=0;
	private String datapath;
	private String filename;
	private int duration = 0;
	/**
	 * The type code starts at 1 until settype replaces it.
	 */
	private int type = 1;
	private int bucketitemcount;
	private int source=0;

	private boolean checked=false;

	private Uri uri;
	private String minetype;
	private Uri thumbnailuri;

	/**
	 * Strings start empty and URIs start as Uri.EMPTY, so those getters return non-null values
	 * even before any setter runs. minetype stays null until setminetype.
	 */
	public DataItem()
	{
		bucketname="";
		filename="";
		uri=Uri.EMPTY;
		thumbnailuri=Uri.EMPTY;
		datapath="";
		album="";
		artist="";
	}

	public void setorgid(long lid){id = lid;}

	public void settype(int temptype){type = temptype;}
	
	public void setfilename(String name){filename=name;}

	public void setbucketname(String name){bucketname=name;}

	public void seturi(Uri tempuri){uri=tempuri;}

	public void setalbum(String tempalbum){album = tempalbum;}

	public void setartist(String tempartist){artist = tempartist;}

	public void setduration(int tempduration){duration = tempduration;}

	public void setpath(String temppath){datapath = temppath;}
	
	public void setminetype(String ff){minetype = ff;}
	
	public void setmodifydate(long tempdate){modifydate = tempdate;}
	
	public void setsize(long tempsize){size = tempsize;}

	public void setbucketitemcount(int tempbucketitemcount){bucketitemcount = tempbucketitemcount;}

	public long getorgid(){return id;}
	
	/**
	 * Returns the value stored by setfilename.
	 */
	public String getname() {
		return filename;
	}

	public String getbucketname() {
		return bucketname;
	}

	public Uri geturi() {
		return uri;
	}

	/**
	 * Returns the value stored by setpath, or an empty string if it was never set.
	 */
	public String getpath(){return datapath;}
	
	public int getbucketitemcount(){return bucketitemcount;}

}
