/*
 * Robolectric tests that run the camera plug-in's picture, picker, crop, video, playback and QR
 * actions through ExampleHost. Each test calls exec, takes the screen intent the plug-in launched,
 * runs that screen or builds its result, passes the result back with host.result and checks the
 * answer. The DeviceCamera shadow keeps the JPEG callback so a test can deliver a picture itself,
 * and it can make the camera fail to open. Pictures are expected under NT/picture on the emulated
 * external storage.
 */
package com.solvodor.element.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvodor.element.ExampleHost;
import com.solvodor.element.recorder.RecorderActivity;
import com.solvodor.element.recorder.VideoPlayerActivity;
import com.solvodor.element.scan.MipcaActivityCapture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NTCameraPluginTest.DeviceCamera.class)
public class NTCameraPluginTest {

	/** A camera that keeps the JPEG callback of takePicture, so that the test hands it a picture as a device would; when busy it fails to open. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static so the test can reach it after takePicture; it holds the last JPEG callback.
		 */
		static Camera.PictureCallback jpeg;
		/**
		 * Reset to false in setUp; a test sets it to make open(int) throw.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open(int cameraId) {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// When not busy, opening falls through to the standard shadow.
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The callback is stored rather than called, so the test chooses when the picture
			// arrives.
			DeviceCamera.jpeg = jpeg;
		}
	}

	private ExampleHost host;
	private File pictures;

	@Before
	public void setUp() {
		// Mounted storage lets the plug-in write under the external storage folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceCamera.busy = false;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back-facing camera with id 0 is registered, so the screens that open camera 0 find a
		// device.
		ShadowCamera.addCameraInfo(0, back);
		host = new ExampleHost().start();
		// Folder the picture actions are expected to save into.
		pictures = new File(Environment.getExternalStorageDirectory(), "NT/picture");
	}

	/**
	 * Encodes a black 64x48 RGB image with ImageIO; the bytes begin with 0xFF 0xD8 like any JPEG.
	 */
	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Writes such a JPEG to file, creating its parent folders first.
	 */
	private static File jpegFile(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg());
		return file;
	}

	/** The answer is {"path","content"}: the file saved under NT/picture and its JPEG in base64. */
	private void assertSaved(String name) throws Exception {
		// Checks that the answer names <pictures>/<name>.jpg, that the file is not empty, and that
		// the base64 content decodes to bytes starting with 0xFF 0xD8.
		PluginResult answer = host.answer(10);
		JSONObject json = new JSONObject(answer.getStrMessage());
		File saved = new File(pictures, name + ".jpg");
		// Canonical paths are compared so that two spellings of the same file still match.
		assertEquals(saved.getCanonicalPath(), new File(json.getString("path")).getCanonicalPath());
		assertTrue(saved.length() > 0);
		byte[] content = Base64.decode(json.getString("content"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, content[0]);
		assertEquals((byte) 0xD8, content[1]);
	}

	@Test
	public void pictureTakerCapturesAndSavesThePhoto() throws Exception {
		// The arguments are the picture name "photo" followed by three "0" values.
		host.exec("NTCameraPlugin", "showPictureTaker", "[\"photo\",\"0\",\"0\",\"0\"]");
		Intent screen = host.screen();
		assertEquals(CameraActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(pictures, "temp.jpg")), screen.getParcelableExtra("uri"));

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, screen).setup().get();
		// Clicking capture, then reporting autofocus success, leads to takePicture, whose JPEG
		// callback the shadow kept; handing it a JPEG stands in for the device's picture.
		camera.findViewById(CameraResource.getIdByName(camera, "id", "btn_capture")).performClick();
		Camera device = ReflectionHelpers.getField(camera, "mCamera");
		shadowOf(device).invokeAutoFocusCallback(true, device);
		DeviceCamera.jpeg.onPictureTaken(jpeg(), device);
		// The OK button is expected to finish the screen with RESULT_OK.
		camera.findViewById(CameraResource.getIdByName(camera, "id", "btn_ok")).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		// The screen's result intent goes back to the plug-in under request code 345.
		host.result(345, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertSaved("photo");
	}

	@Test
	public void cameraThatFailsToOpenClosesAndAnswersError() throws Exception {
		host.exec("NTCameraPlugin", "showPictureTaker", "[\"photo\",\"0\",\"0\",\"0\"]");
		// Set after exec but before the screen is built, so the open inside the screen fails.
		DeviceCamera.busy = true;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, host.screen()).setup().get();
		// Robolectric gives no real surface, so the test calls the surface callbacks itself with a
		// null holder.
		camera.surfaceCreated(null);
		camera.surfaceChanged(null, 0, 480, 640);
		assertTrue(camera.isFinishing());
		// The failed screen's result code is passed back with no data, and the plug-in must answer
		// "error".
		host.result(345, shadowOf(camera).getResultCode(), null);
		assertEquals("error", host.answer(5).getStrMessage());
	}

	@Test
	public void imageSwitcherSavesThePickedImage() throws Exception {
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"picked\",\"0\",\"0\"]");
		// Without crop, the image switcher launches an ACTION_PICK intent.
		assertEquals(Intent.ACTION_PICK, host.screen().getAction());
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertSaved("picked");
	}

	@Test
	public void imageSwitcherWithCropSavesTheCroppedImage() throws Exception {
		// A third argument of "1" asks for a crop: after the pick, the plug-in must launch a CROP
		// intent with an EXTRA_OUTPUT URI.
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"cropped\",\"0\",\"1\"]");
		host.screen();
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = host.screen();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a JPEG to that URI as a crop app would, then answers under request code
		// 404.
		jpegFile(new File(output.getPath()));
		host.result(404, Activity.RESULT_OK, null);
		assertSaved("cropped");
	}

	@Test
	public void pictureThatCannotBeSavedAnswersError() throws Exception {
		// The name "../evil" points outside NT/picture; the answer must be "error" and no evil.jpg
		// may appear in the parent folder.
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"../evil\",\"0\",\"0\"]");
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/c.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("error", host.answer(5).getStrMessage());
		assertFalse(new File(pictures.getParentFile(), "evil.jpg").exists());
		// The toast is posted to the main looper, so the looper is idled before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());

		// A folder already stands where the picture would go, so the file can't be opened.
		new File(pictures, "taken.jpg").mkdirs();
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"taken\",\"0\",\"0\"]");
		// The same picked file is reused; only the target differs.
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("error", host.answer(5).getStrMessage());
	}

	@Test
	public void videoRecordsAndAnswersPathAndThumbnail() throws Exception {
		// The arguments "clip", "10", "" and "0" reach the recorder as the filename, duration and
		// flag extras, as the asserts below check.
		host.exec("NTCameraPlugin", "showVideo", "[\"clip\",\"10\",\"\",\"0\"]");
		Intent screen = host.screen();
		assertEquals(RecorderActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("clip", screen.getStringExtra("filename"));
		assertEquals("10", screen.getStringExtra("duration"));
		assertEquals("0", screen.getStringExtra("flag"));

		String path = new File(Environment.getExternalStorageDirectory(), "NT/video/clip.mp4").getAbsolutePath();
		// A frame at time 0 is registered for the exact path the recorder writes, so its thumbnail
		// lookup finds a bitmap.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0,
				Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, screen).setup().get();
		View record = recorder.findViewById(CameraResource.getIdByName(recorder, "id", "btn_record"));
		// The first click starts recording, the second stops it and finishes the screen.
		record.performClick();
		record.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

		host.result(346, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		JSONObject json = new JSONObject(host.answer(5).getStrMessage());
		assertEquals(path, json.getString("path"));
		// The content must decode to bytes beginning with 0xFF, as the encoded thumbnail does.
		assertEquals((byte) 0xFF, Base64.decode(json.getString("content"), Base64.DEFAULT)[0]);

		host.exec("NTCameraPlugin", "showVideo", "[\"clip\",\"10\",\"\",\"0\"]");
		// A cancelled recorder result must answer "error".
		host.result(346, Activity.RESULT_CANCELED, null);
		assertEquals("error", host.answer(5).getStrMessage());
	}

	@Test
	public void playVideoPlaysThePath() {
		// The arguments are the video path and "0"; the player must receive the path unchanged and
		// be playing.
		host.exec("NTCameraPlugin", "playVideo", "[\"/sdcard/NT/video/clip.mp4\",\"0\"]");
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, host.screen()).setup().get();
		VideoView video = player.findViewById(CameraResource.getIdByName(player, "id", "vv_player"));
		assertEquals("/sdcard/NT/video/clip.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
	}

	@Test
	public void qrScanAnswersTheDecodedText() throws Exception {
		host.exec("NTCameraPlugin", "showQR", "[]");
		MipcaActivityCapture scan = Robolectric.buildActivity(MipcaActivityCapture.class, host.screen()).setup().get();
		Camera device = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size size = device.getParameters().getPreviewSize();
		// An NV21 frame has width*height luminance bytes plus half as many chroma bytes, e.g.
		// 640x480 gives 460800; all zeros is a black frame, so no code is found and the screen
		// stays open.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(device).invokePreviewCallback(frame);
		assertFalse(scan.isFinishing());

		// The code is drawn at the preview size into the luminance plane only, dark modules as 0
		// and light ones as 255; the chroma bytes are left at zero.
		BitMatrix code = new QRCodeWriter().encode("NT-42", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(device).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		// The scan result goes back under request code 347, and the answer must be the decoded
		// text.
		host.result(347, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("NT-42", host.answer(5).getStrMessage());
	}
}
