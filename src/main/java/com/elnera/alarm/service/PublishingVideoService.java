/*
 * Gives callers one shared access point to the stored list of videos waiting to be published. The
 * JVM creates the instance when PublishingVideoServiceHolder is first initialised, which first
 * happens in getInstance. Each method passes its argument straight to PublishingVideoDao and
 * returns the DAO's result unchanged.
 */
package com.elnera.alarm.service;

import com.elnera.alarm.dao.PublishingVideoDao;
import com.elnera.alarm.model.VideoPublishBean;

import java.util.List;

/**
 * 动态发布页面待发布视频列表服务类
 * 
 */
public class PublishingVideoService {
	private PublishingVideoDao publishingVideoDao;

	private PublishingVideoService() {
		publishingVideoDao = PublishingVideoDao.getInstance();
	}

	static class PublishingVideoServiceHolder {
		public static PublishingVideoService instance = new PublishingVideoService();
	}

	public static PublishingVideoService getInstance() {
		return PublishingVideoServiceHolder.instance;
	}

	public List<VideoPublishBean> getAllVideoPublishBeans() {
		return publishingVideoDao.getAllPublishingVideos();
	}

	public long insertPublishVideo(VideoPublishBean videoPublishBean) {
		return publishingVideoDao.insertPublishingVideo(videoPublishBean);
	}

	public boolean updatePublishVideo(VideoPublishBean videoPublish) {
		return publishingVideoDao.updatePublishingVideo(videoPublish);
	}

	public boolean deletePublishVideoByID(long id) {
		return publishingVideoDao.deletePubishingVideoByID(id);
	}

	public boolean updateAllPublishVideoState() {
		return publishingVideoDao.updateAllPubishVideo();
	}
}
