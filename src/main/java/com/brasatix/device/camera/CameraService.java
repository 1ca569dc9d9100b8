package com.brasatix.device.camera;

import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.stream.UrlEncodingOutputStream;
import com.brasatix.device.communication.stream.base64.Encoder;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Delegates all media work to the first provider given to the constructor.
 */
public class CameraService extends ManagedService {
	private static final Logger2 log = Logger2.getLogger("Peripheral");
	private MediaProvider provider;
	/**
	 * Holds the standard Base64 alphabet: A to Z, a to z, 0 to 9, then '+' and '/'.
	 */
	private static char[] BASE64_CHARS = new char[64];
	static {
		int counter;
		char c;
		for (c = 'A', counter = 0; c <= 'Z'; counter++, c++) {
			BASE64_CHARS[counter] = c;
		}
		for (c = 'a'; c <= 'z'; counter++, c++) {
			BASE64_CHARS[counter] = c;
		}
		for (c = '0'; c <= '9'; counter++, c++) {
			BASE64_CHARS[counter] = c;
		}
		BASE64_CHARS[counter++] = '+';
		BASE64_CHARS[counter++] = '/';
	}
	/**
	 * This is the constructor of the Camera Service class.
	 * 
	 * @param providers
	 *            The media providers that the camera service will read the media from.
	 */
	public CameraService(MediaProvider[] providers) {
		super("Camera Service");
		// The array must hold at least one provider; any further entries are ignored.
		this.provider = providers[0];
	}
	/**
	 * This method returns the number of chunks that the given image is to be divided. The maximum chunk size in bytes
	 * os passed.
	 * 
	 * @param filePath
	 * @param chunkSize
	 */
	public int countChunks(String filePath, int chunkSize) {
		return provider.countChunks(filePath, chunkSize);
	}
	/**
	 * Invokes the Camera provided with the device.
	 * 
	 * @param callback
	 * @param showChoices
	 */
	public void startCapture(MediaCallback callback, boolean showChoices) {
		provider.startCapture(callback, showChoices);
	}
	/**
	 * Sets the image file path.
	 * 
	 * @param filePath
	 */
	public void setImagePath(String filePath) {
		provider.setImagePath(filePath);
	}
	/**
	 * Reads a chunk of the media file and writes it encoded to the output stream. Writes 404 and returns false if the
	 * media can not be read.
	 */
	public boolean streamMedia(MultiMediaMessage mess, int chunkNum, OutputStream outputStream) throws IOException {
		if (StringUtils.isBlank(mess.getMediaPath())) {
			outputStream.write("404".getBytes());
			return false;
		}
		try {
			Encoder enc = new Encoder(new UrlEncodingOutputStream(outputStream));
			byte[] data = null;
			data = provider.readChunk(mess, chunkNum);
			if (data == null) {
				log.error("CameraService", "Error while serializing the media chunk.. Media not found..");
				outputStream.write("404".getBytes());
				return false;
			}
			int offset = 0;
			// Feeds the encoder in pieces of at most 2048 bytes and flushes after each one.
			int blockSize = 2048;
			while (offset < data.length) {
				int len = (data.length - offset) < blockSize ? data.length - offset : blockSize;
				enc.write(data, offset, len);
				enc.flush();
				offset += len;
			}
		} catch (IOException e) {
			log.error("CameraService", "Error while serializing the media chunk..");
			outputStream.write("404".getBytes());
			return false;
		} finally { // Release the memory held by the provider.
			// The provider is released after every call, including failed ones.
			provider.release();
		}
		return true;
	}
	/**
	 * Finishes the capture and passes the captured media to the callback.
	 */
	public void finishCapture() {
		provider.finishCapture();
	}
	/**
	 * Removes the image file from the file system.
	 * 
	 * @param filePath
	 */
	public void deleteMedia(String filePath) {
		provider.deleteMedia(filePath);
	}
	/**
	 * Deletes the files of all stored media messages.
	 */
	public void removeStaleMedia() {
		// Get the list of media Messages.
		SortableList activeMediaList = ServiceManager.getInstance().getPersistenceService()
				.queryAll(MultiMediaMessage.definition);
		for (int k = 0; k < activeMediaList.size(); k++) {
			MultiMediaMessage message = (MultiMediaMessage) activeMediaList.get(k);
			if (message != null && !StringUtils.isBlank(message.getMediaPath())) {
				deleteMedia(message.getMediaPath());
			}
		}
	}
}
