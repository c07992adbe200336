package com.solvodor.element.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.solvodor.element.ExampleHost;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NTCameraPluginTest.DeviceCamera.class)
public class NTCameraPluginTest {

	/** A camera that keeps the JPEG callback of takePicture, so that the test hands it a picture as a device would. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static Camera.PictureCallback jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			DeviceCamera.jpeg = jpeg;
		}
	}

	private ExampleHost host;
	private File pictures;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		host = new ExampleHost().start();
		pictures = new File(Environment.getExternalStorageDirectory(), "NT/picture");
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static File jpegFile(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg());
		return file;
	}

	/** The answer is {"path","content"}: the file saved under NT/picture and its JPEG in base64. */
	private void assertSaved(String name) throws Exception {
		PluginResult answer = host.answer(10);
		JSONObject json = new JSONObject(answer.getStrMessage());
		File saved = new File(pictures, name + ".jpg");
		assertEquals(saved.getCanonicalPath(), new File(json.getString("path")).getCanonicalPath());
		assertTrue(saved.length() > 0);
		byte[] content = Base64.decode(json.getString("content"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, content[0]);
		assertEquals((byte) 0xD8, content[1]);
	}

	@Test
	public void pictureTakerCapturesAndSavesThePhoto() throws Exception {
		host.exec("NTCameraPlugin", "showPictureTaker", "[\"photo\",\"0\",\"0\",\"0\"]");
		Intent screen = host.screen();
		assertEquals(CameraActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(pictures, "temp.jpg")), screen.getParcelableExtra("uri"));

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, screen).setup().get();
		camera.findViewById(CameraResource.getIdByName(camera, "id", "btn_capture")).performClick();
		Camera device = org.robolectric.util.ReflectionHelpers.getField(camera, "mCamera");
		shadowOf(device).invokeAutoFocusCallback(true, device);
		DeviceCamera.jpeg.onPictureTaken(jpeg(), device);
		camera.findViewById(CameraResource.getIdByName(camera, "id", "btn_ok")).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		host.result(345, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertSaved("photo");
	}

	@Test
	public void imageSwitcherSavesThePickedImage() throws Exception {
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"picked\",\"0\",\"0\"]");
		assertEquals(Intent.ACTION_PICK, host.screen().getAction());
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertSaved("picked");
	}

	@Test
	public void imageSwitcherWithCropSavesTheCroppedImage() throws Exception {
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"cropped\",\"0\",\"1\"]");
		host.screen();
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = host.screen();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpegFile(new File(output.getPath()));
		host.result(404, Activity.RESULT_OK, null);
		assertSaved("cropped");
	}

	@Test
	public void nameLeavingThePictureFolderWritesNothing() throws Exception {
		host.exec("NTCameraPlugin", "showImageSwitcher", "[\"../evil\",\"0\",\"0\"]");
		File picked = jpegFile(new File(Environment.getExternalStorageDirectory(), "DCIM/c.jpg"));
		host.result(345, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertNull(host.answer(2));
		assertFalse(new File(pictures.getParentFile(), "evil.jpg").exists());
		assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
	}
}
