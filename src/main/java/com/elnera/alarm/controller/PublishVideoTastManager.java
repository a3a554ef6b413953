/*
 * Process-wide registry of PublishVideoTask instances. A holder class creates the singleton on the
 * first getInstance call. Tasks are added with enqueque and looked up or removed by their bean's
 * _id, and each PublishVideoTask removes itself in onPostExecute. The handler stored here receives
 * PublishVideoTask.sendUploadState messages. stopAllTask cancels the tasks, has
 * PublishingVideoService update every stored state, then empties the queue.
 */
package com.elnera.alarm.controller;

import android.os.Handler;

import com.elnera.alarm.model.VideoPublishBean;
import com.elnera.alarm.service.PublishingVideoService;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PublishVideoTastManager {
	
	/**
	 * Iteration over a ConcurrentLinkedQueue is weakly consistent, so tasks can be added or
	 * removed during a loop without a ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<PublishVideoTask>	 publishVideoTasks = new ConcurrentLinkedQueue<PublishVideoTask>();
	private Handler handler; 
	
	private PublishVideoTastManager(){
		
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public Handler getHandler() {
		return handler;
	}
	private static class PublishVideoTastManagerHolder{
		public static final  PublishVideoTastManager instance = new PublishVideoTastManager();
	}
	public static PublishVideoTastManager getInstance(){
		return PublishVideoTastManagerHolder.instance;
	}
	public boolean enqueque(PublishVideoTask publishVideoTask){
		return publishVideoTasks.add(publishVideoTask);
	}
	
	
	public void removeTaskByVideoPublishBean(VideoPublishBean videoPublishBean){
		PublishVideoTask publishVideoTask = getTaskByVideoPublishBean(videoPublishBean);
		// When no task matches, the lookup gives null and ConcurrentLinkedQueue.remove(null)
		// removes nothing and returns false.
		publishVideoTasks.remove(publishVideoTask);
	}
	
	
	public PublishVideoTask getTaskByVideoPublishBean(VideoPublishBean videoPublishBean){
		for (PublishVideoTask publishVideoTask : publishVideoTasks) {
			// Returns the first queued task whose bean has the same _id.
			if(publishVideoTask.videoPublishBean._id== videoPublishBean._id){
				return publishVideoTask;
			}
		}
		return null;
	}

	
	public void stopAllTask(){
		for (PublishVideoTask publishVideoTask : publishVideoTasks) {
			if(publishVideoTask != null && !publishVideoTask.isCancelled()){
				// cancel(true) may interrupt a running doInBackground; tasks already cancelled are
				// skipped.
				publishVideoTask.cancel(true);
			}
		}
		PublishingVideoService.getInstance().updateAllPublishVideoState();
		publishVideoTasks.clear();
	}
	
}
