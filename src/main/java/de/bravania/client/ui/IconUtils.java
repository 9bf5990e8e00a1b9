/*
 * Loads images from classpath resources through Utils.getResourceAsStream and caches them per path
 * in two static maps, one of Swing icons and one of raw images, so a path that loaded once is not
 * read again. Two images are loaded eagerly when the class initializes.
 */
package de.bravania.client.ui;

import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtils {
	private static Map<String, Icon> loadedIcons = new HashMap<String, Icon>();
	/**
	 * Must be declared above IMAGE_KFZ and IMAGE_CPSFERNAU: static fields initialize in text
	 * order, and loadImage would find this map null if it came later.
	 */
	private static Map<String, BufferedImage> loadedImages = new HashMap<String, BufferedImage>();
	
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGCANCEL = "/icons/16x16/actions/dialog-cancel.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGCLOSE = "/icons/16x16/actions/dialog-close.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGOKAPPLY = "/icons/16x16/actions/dialog-ok-apply.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGOK = "/icons/16x16/actions/dialog-ok.png";
	public static final String PATH_ICON_16x16_ACTIONS_GONEXT = "/icons/16x16/actions/go-next.png";
	public static final String PATH_ICON_48x48_STATUS_DIALOGINFORMATION = "/icons/48x48/status/dialog-information.png";
	public static final String PATH_ICON_48x48_STATUS_DIALOGOK = "/icons/48x48/status/dialog-ok.png";
	public static final String PATH_ICON_48x48_STATUS_DIALOGOKAPPLY = "/icons/48x48/status/dialog-ok-apply.png";

	public static final String PATH_ICON_KFZ = "/icons/kfz.png";
	public static final String PATH_ICON_CPSFERNAU = "/icons/cps-fernau.png";
	
	public static final BufferedImage IMAGE_KFZ = loadImage(PATH_ICON_KFZ);
	public static final BufferedImage IMAGE_CPSFERNAU = loadImage(PATH_ICON_CPSFERNAU);
	
	/**
	 * Any failure, including a missing resource, is logged and yields null without caching, so the
	 * next call with the same path tries to read it again.
	 */
	public static Icon loadIcon(String icon) {
		Icon iconObj = loadedIcons.get(icon);
		if (iconObj == null) {
			try (InputStream is = Utils.getResourceAsStream(icon)) {
				iconObj = new ImageIcon(ImageIO.read(is));
				loadedIcons.put(icon, iconObj);
			} catch (Exception e) {
				ExceptionHandler.logException(e, null);
			}
		}
		return iconObj;
	}
	
	public static BufferedImage loadImage(String image) {
		BufferedImage imageObj = loadedImages.get(image);
		if (imageObj == null) {
			// When the stream is null, null is returned without logging, unlike in loadIcon. If
			// ImageIO finds no reader it returns null, which is stored but still treated as a miss
			// on the next call.
			InputStream is = Utils.getResourceAsStream(image);
			
			if (is != null) {
				try (is) {
					imageObj = ImageIO.read(is);
					loadedImages.put(image, imageObj);
				} catch (IOException e) {
					ExceptionHandler.logException(e, null);
				}
			}
		}
		return imageObj;
	}
}
