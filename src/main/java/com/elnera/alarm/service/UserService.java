/*
 * Exposes user storage through one lazily created shared instance. Each method passes its
 * arguments to the UserDao singleton and returns that call's result unchanged. This covers the
 * user lists, the logged-in user with its JSON string, lookups by ID or by an ID string, and
 * single-user saves.
 */
package com.elnera.alarm.service;

import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.User;

import java.util.List;

public class UserService {
	
	private static UserService userService;
	private UserDao userDao;
	
	private UserService(){
		userDao = UserDao.getInstance();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares the one UserDao reference bound in the constructor.
	 */
	public static UserService getInstance(){
		if(userService == null)
			userService = new UserService();
		return userService;
	}
	
	public boolean saveUserList(List<BaseUserInfo> userList){
		return userDao.saveUserList(userList);
	}
	public boolean saveBaseUserList(List<BaseUserInfo> userList){
		return userDao.saveBaseUserList(userList);
	}
	public boolean saveLoginUser(User user,String jsonStr){
		return userDao.saveLoginUser(user,jsonStr);
	}
	public User getLoginUser(){
		return userDao.getLoginUser();
	}
	public boolean deleteLoginUser(){
		return userDao.deleteLoginUser();
	}
	public BaseUserInfo getUserByUserID(int userID){
		return userDao.getUserByUserID(userID);
	}
	public List<BaseUserInfo> getAllMessageUser(String userIDs) {
		return userDao.getAllMessageUser(userIDs);
	}

	public String getNotInUser(String userIDs) {
		return userDao.getNotInUser(userIDs);
	}
	
	public boolean saveUser(User user){
		return userDao.saveUser(user);
	}
}
