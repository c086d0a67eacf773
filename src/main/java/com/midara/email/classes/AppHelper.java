/*
 * Holds the app's current working state as plain mutable fields with getters and setters. This
 * covers the signed-in client and username, the selected list, contact, report and email, the
 * draft's sender, subject, content and target list, link and media URLs, navigation markers and a
 * Context. A single instance lives in EmailApp.helper, so any screen that sets a value makes it
 * visible to every later reader. No setter validates or copies its argument, and fields without an
 * initializer read as null until they are set.
 */
package com.midara.email.classes;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppHelper {
	
	/**
	 * The email address, email name, client ID, username, link URL and link text start as empty
	 * strings, so their getters return "" rather than null before the first set; every other
	 * String and the list start as null.
	 */
	private String _currentEmailAddress = "";
	private String _EmailName = "";
	private String _currentListName;
	private String _currentEmailName;
	private String _currentContactID;
	private String _currentListID;
	private String _imgvideoURL;
	private String _currentClientID = "";
	private String _currentUsername = "";
	private String _currentReportID;
	private String _EmailID;
	private String _EmailContent;
	private String _Subject;
	private String _ReplyEmail;
	private String _FromEmail;
	private String _FromName;
	private String _toListID;
	private String _toListName;
	private String _linkURL = "";
	private String _linkText = "";
	private String _YTLogin;
	private String _YTPassword;
	/**
	 * Stored by reference, so changes the caller makes to the passed list show through
	 * getCurrentSelectedLists, and the reverse also holds.
	 */
	private ArrayList<JSONObject> _currentSelectedLists;
	
	private String _tabback;
	private String _mainback;
	private String _back;
	/**
	 * Holds a Context reference for as long as the shared helper lives, which is the application
	 * process when it is reached through EmailApp.helper.
	 */
	private Context _context;

	/**
	 * Integer flag defaulting to 0; its meaning is left to the callers of setDisplayMsg and
	 * getDisplayMsg.
	 */
	private int _displayMessage = 0;
	
	public void setDisplayMsg(int msg){
		_displayMessage = msg;
	}
	
	public int getDisplayMsg(){
		return _displayMessage;
	}
	
	public void setCurrentClientID(String clientid){
		_currentClientID = clientid;
	}
	
	public String getCurrentClientID(){
		return _currentClientID;
	}
	
	public void setCurrentUsername(String username){
		_currentUsername = username;
	}
	
	public String getCurrentUsername(){
		return _currentUsername;
	}
	
	/**
	 * The login and password pair starts as null and is kept as plain strings in memory.
	 */
	public void setYTLogin(String ytlogin){
		_YTLogin = ytlogin;
	}
	
	public String getYTLogin(){
		return _YTLogin;
	}
	
	public void setYTPassword(String ytpassword){
		_YTPassword = ytpassword;
	}
	
	public String getYTPassword(){
		return _YTPassword;
	}

	public void setCurrentReportID(String reportid){
		_currentReportID = reportid;
	}
	
	public String getCurrentReportID(){
		return _currentReportID;
	}
	
	public void setCurrentEmailName(String emailname){
		_currentEmailName = emailname;
	}
	
	public String getCurrentEmailName(){
		return _currentEmailName;
	}
	
	public void setCurrentListID(String listID){
		_currentListID = listID;
	}
	
	public String getCurrentListID(){
		return _currentListID;
	}
	
	public void setCurrentListName(String listName){
		_currentListName = listName;
	}
	
	public String getCurrentListName(){
		return _currentListName;
	}
	
	public void setCurrentContactID(String contactID){
		_currentContactID = contactID;
	}
	
	public String getCurrentContactID(){
		return _currentContactID;
	}
	
	public void setCurrentEmailAddress(String emailAddress){
		_currentEmailAddress = emailAddress;
	}
	
	public String getCurrentEmailAddress(){
		return _currentEmailAddress;
	}
	
	public void setEmailName(String emailName){
		_EmailName = emailName;
	}
	
	public String getEmailName(){
		return _EmailName;
	}
	
	public void setEmailID(String emailID){
		_EmailID = emailID;
	}
	
	public String getEmailID(){
		return _EmailID;
	}
	
	public void setEmailContent(String emailcontent){
		_EmailContent = emailcontent;
	}
	
	public String getEmailContent(){
		return _EmailContent;
	}
	
	public void setFromEmail(String frommemail){
		_FromEmail = frommemail;
	}
	
	public String getFromEmail(){
		return _FromEmail;
	}
	
	public void setReplyEmail(String replyemail){
		_ReplyEmail = replyemail;
	}
	
	public String getReplyEmail(){
		return _ReplyEmail;
	}
	
	public void setFromName(String fromname){
		_FromName = fromname;
	}
	
	public String getFromName(){
		return _FromName;
	}
	
	public void setSubject(String subject){
		_Subject = subject;
	}
	
	public String getSubject(){
		return _Subject;
	}
	
	public void setToListID(String tolistid){
		_toListID = tolistid;
	}
	
	public String getToListID(){
		return _toListID;
	}
	
	public void setToListName(String tolistname){
		_toListName = tolistname;
	}
	
	public String getToListName(){
		return _toListName;
	}
	
	public void setCurrentLinkText(String linktext){
		_linkText = linktext;
	}
	
	public String getCurrentLinkText(){
		return _linkText;
	}
	
	public void setCurrentLinkURL(String linkurl){
		_linkURL = linkurl;
	}
	
	public String getCurrentLinkURL(){
		return _linkURL;
	}
	
	public void setCurrentImgVideoURL(String imgvideoURL){
		_imgvideoURL = imgvideoURL;
	}
	
	public String getCurrentImgVideoURL(){
		return _imgvideoURL;
	}	

	/**
	 * Replaces the whole selection; passing null clears it.
	 */
	public void setCurrentSelectedLists(ArrayList<JSONObject> currentSelectedLists ){
		_currentSelectedLists = currentSelectedLists;
	}
	
	public ArrayList<JSONObject> getCurrentSelectedLists(){
		return _currentSelectedLists;
	}

	public void setTabBack(String tabback){
		_tabback = tabback;
	}
	
	public String getTabBack(){
		return _tabback;
	}
	
	public void setMainBack(String mainback){
		_mainback = mainback;
	}
	
	public String getMainBack(){
		return _mainback;
	}
	
	public void setBack(String back){
		_back = back;
	}
	
	public String getBack(){
		return _back;
	}
	
	/**
	 * Overwrites any earlier Context, so the last caller wins.
	 */
	public void setCurrentContext(Context context){
		_context = context;
	}
	
	public Context getCurrentContext(){
		return _context;
	}

}
