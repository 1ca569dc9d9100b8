package com.brasatix.device.camera;

import com.brasatix.biz.form.MultiMediaMessage;

import java.io.IOException;

public interface MediaProvider {
	/**
	 * This method returns the number of chunks that the given image is to be divided. The maximum chunk size in bytes
	 * os passed.
	 * 
	 * @param filePath
	 * @param chunkSz
	 */
	public int countChunks(String filePath, int chunkSz);
	/**
	 * Invokes the Camera provided with the device.
	 * 
	 * @param callback
	 * @param showChoices
	 */
	public void startCapture(MediaCallback callback, boolean showChoices);
	/**
	 * Removes the image file from the file system.
	 * 
	 * @param filePath
	 */
	public void deleteMedia(String filePath);
	/**
	 * Reads the chunk of the file from the file system based on the chunk Number and the max chunk size specified.
	 * 
	 * @param mess
	 * @param chunkNum
	 */
	public byte[] readChunk(MultiMediaMessage mess, int chunkNum) throws IOException;
	/**
	 * Sets the image file path.
	 * 
	 * @param filePath
	 */
	public void setImagePath(String filePath);
	/**
	 * Finishes the capture and passes the captured media to the callback.
	 */
	public void finishCapture();
	/**
	 * Release all the memory held by the media provider.
	 */
	public void release();
}
