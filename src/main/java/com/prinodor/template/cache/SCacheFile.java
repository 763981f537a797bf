package com.prinodor.template.cache;

import com.android.kit.utils.KitLog;
import com.prinodor.template.base.YApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's cache files on external storage: images, JSON caches and serialized objects.
 */
public final class SCacheFile {

	private SCacheFile() {
	}

	private static File dir(String name) {
		File root = YApplication.CONTEXT.getExternalFilesDir(null);
		File dir = new File(root == null ? YApplication.CONTEXT.getFilesDir() : root, name);
		dir.mkdirs();
		return dir;
	}

	public static File imageDirectory() {
		return dir("images");
	}

	public static File classDir() {
		return dir("class");
	}

	public static File getArticleFile() {
		return new File(dir("json"), "article.json");
	}

	public static File getArticleHeaderFile() {
		return new File(dir("json"), "article_header.json");
	}

	public static File getStreamFile() {
		return new File(dir("json"), "stream.json");
	}

	public static File getAllPosts() {
		return new File(dir("json"), "all_posts.json");
	}

	public static File getFriendsPosts() {
		return new File(dir("json"), "friends_posts.json");
	}

	public static void saveClass(File file, Object object) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (Exception e) {
			KitLog.printStackTrace(e);
		}
	}

	/** The object saved in file, or null when there is none. */
	public static Object getClass(File file) {
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			KitLog.printStackTrace(e);
			return null;
		}
	}

	/** The avatar picture: the camera's output, then the crop's result, then the upload. */
	public static File getHeadPicture() {
		return new File(imageDirectory(), "head.jpg");
	}

	/** The chat's picture: the camera's output, then the crop's result, then the upload. */
	public static File getChatPicture() {
		return new File(imageDirectory(), "chat.jpg");
	}

	/** The voice message being recorded. */
	public static File getChatVoice() {
		return new File(dir("voice"), "chat.amr");
	}

	/** The messages of the chat with the user id, as last loaded. */
	public static File getChatCache(String id) {
		return new File(classDir(), "chat_" + id);
	}

	/** The cover of the song being shared, saved by MusicWebActivity for PublishPhotoActivity. */
	public static File getMusicImg() {
		return new File(imageDirectory(), "music.jpg");
	}
}
