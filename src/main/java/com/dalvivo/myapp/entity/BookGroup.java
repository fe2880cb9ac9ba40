/*
 * Holds one book group row (id, name, sort number) plus a selection flag set by comparing two ids.
 */
package com.dalvivo.myapp.entity;

public class BookGroup {
	private int mID;
	private String mBookGroupName;
	private int mSortNo;
	private boolean isSelectedGroup;
	
	//コンストラクタ
	public BookGroup() {
	}
	
	//ゲッター・セッター
	public int getID() {
		return mID;
	}
	
	public void setID(int id) {
		this.mID = id;
	}
	

	
	public String getBookGroupName() {
		return mBookGroupName;
	}

	public void setBookGroupName(String book_group_name) {
		mBookGroupName = book_group_name;
	}

	public int getSortNo() {
		return mSortNo;
	}

	public void setSortNo(int sort_no) {
		mSortNo = sort_no;
	}
	
	public boolean isSelectedGroup(){
		return isSelectedGroup;
	}


	/**
	 * @param groupId 選択したグループのグループID
	 * @param id  既に登録してあるグループのグループID
	 */
	public void setSelectedGroup(int groupId, int id) {
		// The group is marked selected only when the two ids match: setSelectedGroup(3, 3) sets
		// true and setSelectedGroup(3, 5) sets false.
		if(groupId==id){
			isSelectedGroup=true;
		}else{
			isSelectedGroup=false;
		}
	}




}
