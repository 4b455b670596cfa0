/*
 * Tests the OSS method channel against a local StorageServer whose data folder holds one bucket,
 * photos, and reads what uploads store straight from that folder. client and upload build the
 * argument maps, and upload also allocates client c1 first. Replies come back at once, while
 * upload outcomes arrive as onUploadFileResult and onUploadFileProgress events. The image tests
 * draw seeded random noise, which compresses poorly, so JPEG sizes are large enough for
 * compression targets to matter; results are compared with a quality-100 JPEG of the same pixels.
 */
package com.jalvovik.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.jalvovik.flutter.channel.OssManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ossservice.StorageServer;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class OssChannelTest {
    private static final String OSS = "jalvovik/oss_native";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StorageServer server;
    private File bucket;
    private DartSide dart;

    @Before
    public void start() throws IOException {
        // Creates data/photos; the server is rooted at data, so the photos folder is the bucket of
        // that name.
        bucket = folder.newFolder("data", "photos");
        server = new StorageServer(bucket.getParentFile());
        dart = new DartSide();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The five fields besides clientId that allocClient requires; dropping any one gives the
     * param-null error checked below.
     */
    private Map<String, Object> client(String clientId) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("clientId", clientId);
        arguments.put("accessKeyId", "key");
        arguments.put("secretKeyId", "secret");
        arguments.put("securityToken", "token");
        arguments.put("expiration", "2030-01-01T00:00:00Z");
        arguments.put("endpoint", server.endpoint());
        return arguments;
    }

    /**
     * Allocates client c1 as a side effect, then returns upload arguments that tests adjust before
     * calling.
     */
    private Map<String, Object> upload(String remotePath, File file) {
        assertEquals("c1", dart.call(OSS, "allocClient", client("c1")));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("clientId", "c1");
        arguments.put("listenId", "l1");
        arguments.put("bucketName", "photos");
        arguments.put("remotePath", remotePath);
        arguments.put("localFilePath", file.getPath());
        return arguments;
    }

    private static Bitmap noise(int width, int height) {
        // Seed 1 gives the same noise every run, so JPEG sizes are repeatable.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void allocAndDeallocClients() {
        assertEquals("c1", dart.call(OSS, "allocClient", client("c1")));
        // Both calls answer with the client id.
        assertEquals("c1", dart.call(OSS, "deallocClient", Collections.singletonMap("clientId", "c1")));
        // Once deallocated, c1 is unknown and uploads fail with code 3.
        assertEquals("error 3 miss client with id c1",
                dart.call(OSS, "uploadFile", Collections.singletonMap("clientId", "c1")));
        assertEquals("error 2 miss clientId", dart.call(OSS, "deallocClient", Collections.emptyMap()));
        for (String field : new String[] {"accessKeyId", "secretKeyId", "securityToken", "expiration", "endpoint"}) {
            Map<String, Object> arguments = client("c2");
            arguments.remove(field);
            // The removed field is the assertion message, naming the one that failed; the expected
            // text ends in a space.
            assertEquals(field, "error 2 param contain null ", dart.call(OSS, "allocClient", arguments));
        }
    }

    @Test
    public void uploadFileStoresItAndReportsProgressAndCallback() throws Exception {
        // Port 0 lets the system pick a free loopback port for the callback endpoint.
        HttpServer app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        app.createContext("/", exchange -> {
            // Answers with the request body wrapped as {"got":"BODY"}, so the test sees which
            // callback body was posted.
            byte[] answer = ("{\"got\":\"" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        app.start();
        byte[] content = new byte[300_000];
        new Random(2).nextBytes(content);
        File file = folder.newFile("a.bin");
        Files.write(file.toPath(), content);
        Map<String, Object> arguments = upload("dir/a.bin", file);
        arguments.put("callbackUrl", "http://127.0.0.1:" + app.getAddress().getPort() + "/done");
        // Per the expected resultStr, ${object} becomes dir/a.bin, ${size} becomes 300000 and
        // ${x:user} becomes alice, taken from callbackVar.
        arguments.put("callbackBody", "object=${object}&size=${size}&user=${x:user}");
        arguments.put("callbackVar", Collections.singletonMap("x:user", "alice"));
        try {
            // uploadFile answers with the listen id at once; the upload continues and reports
            // through events.
            assertEquals("l1", dart.call(OSS, "uploadFile", arguments));
            MethodCall result = dart.await("onUploadFileResult");
            assertEquals(true, result.argument("isSucceed"));
            assertEquals("dir/a.bin", result.argument("remotePath"));
            assertEquals("{\"got\":\"object=dir/a.bin&size=300000&user=alice\"}", result.argument("resultStr"));
            // Awaited after the result, so the last progress event is the final one, whose total
            // equals all 300000 bytes.
            MethodCall progress = dart.await("onUploadFileProgress");
            assertEquals("l1", progress.argument("listenId"));
            assertEquals(300_000L, (long) progress.argument("totalByteSent"));
            assertArrayEquals(content, Files.readAllBytes(new File(bucket, "dir/a.bin").toPath()));
        } finally {
            app.stop(0);
        }
    }

    @Test
    public void uploadToAMissingBucketFails() throws Exception {
        File file = folder.newFile("a.bin");
        Files.write(file.toPath(), new byte[] {1});
        Map<String, Object> arguments = upload("a.bin", file);
        // No folder called nobucket exists under data, so the server rejects the upload with
        // NoSuchBucket.
        arguments.put("bucketName", "nobucket");
        assertEquals("l1", dart.call(OSS, "uploadFile", arguments));
        MethodCall result = dart.await("onUploadFileResult");
        assertEquals(false, result.argument("isSucceed"));
        assertEquals("NoSuchBucket", result.argument("errorCode"));
    }

    @Test
    public void uploadParamsAreCheckedInOrder() throws Exception {
        // The local file is absent on purpose, so once the other parameters are present the
        // existence check is what fails.
        Map<String, Object> arguments = upload("a.jpg", new File(folder.getRoot(), "missing.jpg"));
        Map<String, Object> missing = new HashMap<>(arguments);
        missing.remove("localFilePath");
        missing.remove("remotePath");
        missing.remove("bucketName");
        // Checks run in order: bucketName, then remotePath, then localFilePath, then that the file
        // exists; the first two are probed through uploadImageFile and the last two through
        // uploadFile.
        assertEquals("error 2 miss bucketName", dart.call(OSS, "uploadImageFile", missing));
        missing.put("bucketName", "photos");
        assertEquals("error 2 miss remotePath", dart.call(OSS, "uploadImageFile", missing));
        missing.put("remotePath", "a.jpg");
        assertEquals("error 2 miss localFilePath", dart.call(OSS, "uploadFile", missing));
        assertEquals("error 2 localFilePath not exit", dart.call(OSS, "uploadFile", arguments));
    }

    @Test
    public void uploadImageFileStoresAJpegWithinTheCompressionSize() throws Exception {
        Bitmap image = noise(200, 150);
        File file = folder.newFile("a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without compressionSize, uploadImageFile is expected to store exactly this quality-100
        // JPEG of the decoded PNG.
        byte[] full = jpeg(BitmapFactory.decodeFile(file.getPath()));
        Map<String, Object> arguments = upload("full.jpg", file);
        assertEquals("l1", dart.call(OSS, "uploadImageFile", arguments));
        assertEquals(true, dart.await("onUploadFileResult").argument("isSucceed"));
        assertArrayEquals(full, Files.readAllBytes(new File(bucket, "full.jpg").toPath()));

        // Cleared so await cannot match the first upload's result, which would end the wait at
        // once.
        dart.events.clear();
        arguments.put("remotePath", "a.jpg");
        // Targets half the full JPEG size, for example 40000 bytes if full is 80000.
        arguments.put("compressionSize", full.length / 2);
        assertEquals("l1", dart.call(OSS, "uploadImageFile", arguments));
        assertEquals(true, dart.await("onUploadFileResult").argument("isSucceed"));
        byte[] stored = Files.readAllBytes(new File(bucket, "a.jpg").toPath());
        assertTrue(stored.length < full.length / 2);
        // Under the target yet still 200 wide, so quality was lowered rather than pixels dropped.
        assertEquals(200, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    @Test
    public void compressBitmapKeepsSearchesOrDownsamples() {
        OssManager manager = OssManager.getInstance();
        Bitmap image = noise(200, 200);
        byte[] full = jpeg(image);
        // A target one byte above the quality-100 size returns those bytes unchanged.
        assertArrayEquals(full, manager.compressBitmap(image, full.length + 1));

        byte[] searched = manager.compressBitmap(image, full.length / 2);
        assertTrue(searched.length < full.length / 2);
        // Half the size is reached by lowering quality alone, keeping the full width.
        assertEquals(200, BitmapFactory.decodeByteArray(searched, 0, searched.length).getWidth());

        // At quality 1 this image is over four times 600 bytes, so the search fails and downsampling
        // shrinks it; re-encoding at quality 100 can leave it above the target.
        byte[] downsampled = manager.compressBitmap(image, 600);
        // Fewer than 200 columns shows the image was downsampled.
        assertTrue(BitmapFactory.decodeByteArray(downsampled, 0, downsampled.length).getWidth() < 200);
    }
}
