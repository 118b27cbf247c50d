/*
 * Runs the libGDX application for a multiplayer cell game. create builds the fonts and three
 * scene2d stages: an intro screen with nick, server choice and Play, an in-game stage with split,
 * feed and joystick controls, and a replay screen. Pressing Play looks up a server address over
 * HTTP and hands it to an AgarClient. Every drawing method reads that client's state: parts,
 * drawables, sprites, camera center px/py, zoom ratio, leaderboard and map bounds. Each frame,
 * render draws the world, then picks the active stage from the client's open and playing flags,
 * gives it input and toggles the banner through the optional AdsController. Joystick touches set
 * shared fields that sendMousePosition turns into throttled 21-byte binary messages at the end of
 * each frame.
 */
package tr.com.meldelia.agar;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AgarMobile extends ApplicationAdapter {
    /**
     * Exponent applied to the joystick offset in pixels while keeping its sign, so movement grows
     * faster than linearly; an offset of 10 becomes about 19, an offset of 100 about 363.
     */
    protected static final double JOYSTICK_POW = 1.28;
    private SpriteBatch batch;
    private ShapeRenderer renderer;
    private Stage introStage, stage, replayStage;
    private TextField nickText;
    private SelectBox<String> serverSelect;
    private BitmapFont font, fontSmall, fontLarge, systemFont;
    /**
     * Set when Play is pressed so repeated taps do not start another lookup; it is cleared only on
     * a failed attempt, so after a successful connect it stays true.
     */
    private boolean playPressed = false;
    /**
     * mouseSendImm marks a fresh joystick touch so sendMousePosition may send after only 10 ms
     * instead of 100; joystickDown gates sending altogether.
     */
    private boolean mouseSendImm = false, joystickDown = false;
    /**
     * Joystick offsets after the JOYSTICK_POW curve, read by sendMousePosition; they keep their
     * last values after release, but joystickDown then stops them being sent.
     */
    private float joystickX = 0, joystickY = 0;
    private long mousePosSendTime = 0;
    /**
     * Pad center and indicator radius in screen pixels, fixed in create; the raw offsets move the
     * indicator circle drawn in render away from that center.
     */
    private float renderJoysX, renderJoysY, renderJoysR, joystickXraw = 0, joystickYraw = 0;
    /**
     * Tracks whether showBannerAd was called, so render shows the banner once per death and hides
     * it once when play resumes instead of calling the controller every frame.
     */
    private boolean bannerShown = false;
    private AgarClient client;
    private AdsController adsController;
    private int width, height;

    /**
     * Location codes sent as the POST body of the server lookup; entry i matches
     * serversReadable[i], the label at the same index in the select box, so both arrays must keep
     * the same order and length.
     */
    protected static final String[] serversLoc = {"US-Fremont", "US-Atlanta", "BR-Brazil", "EU-London", "RU-Russia", "TK-Turkey", "JP-Tokyo", "CN-China", "SG-Singapore"};

    protected static final String[] serversReadable = {"US West", "US East", "South America", "Europe", "Russia", "Turkey",
            "East Asia", "China", "Oceania"};

    /**
     * Without an ads controller adsController stays null and every banner call in render is
     * skipped.
     */
    public AgarMobile() {
        adsController = null;
    }

    public AgarMobile(AdsController adsController) {
        this.adsController = adsController;
    }

    /**
     * Builds all rendering objects, fonts, widgets and listeners once; width and height captured
     * here drive all later layout and the world-to-screen transform, and the client is created
     * last, after every listener that uses it is registered.
     */
    @Override
    public void create() {
        batch = new SpriteBatch();

        renderer = new ShapeRenderer();

        introStage = new Stage();
        stage = new Stage();
        replayStage = new Stage();

        width = Gdx.graphics.getWidth();
        height = Gdx.graphics.getHeight();

        //generation of the required fonts
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("Ubuntu-M.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // The one parameter object is reused for all four fonts, so size and borderWidth must be
        // set before each generateFont call; the 56-pixel font later serves large names.
        parameter.size = 28;
        parameter.borderWidth = 1;
        font = generator.generateFont(parameter);
        parameter.size = 16;
        parameter.borderWidth = 0.3f;
        fontSmall = generator.generateFont(parameter);
        parameter.borderWidth = 1;
        parameter.size = 56;
        fontLarge = generator.generateFont(parameter);
        // Each generator is disposed right after its fonts are generated; the BitmapFonts stay
        // usable without it.
        generator.dispose();
        generator = new FreeTypeFontGenerator(Gdx.files.internal("OpenSans-Regular.ttf"));
        parameter.size = 28;
        parameter.borderWidth = 0;
        systemFont = generator.generateFont(parameter);
        generator.dispose();

        //load the textures from the file
        TextureAtlas buttonsAtlas = new TextureAtlas("buttons.pack");
        Skin skin = new Skin();
        // All drawables below come from the buttons atlas, so every name passed to getDrawable
        // must exist as a region in it.
        skin.addRegions(buttonsAtlas);

        //play button
        TextButton.TextButtonStyle butStyle = new TextButton.TextButtonStyle();
        butStyle.up = skin.getDrawable("button-up");
        butStyle.down = skin.getDrawable("button-down");
        butStyle.font = systemFont;
        final TextButton butPlay = new TextButton("Play", butStyle);
        // Sizes are multiples of the preferred size from label and drawable; centering uses the
        // enlarged size, so the button sits in the middle of the screen.
        butPlay.setWidth(butPlay.getWidth() * 3);
        butPlay.setHeight(butPlay.getHeight() * 2);
        butPlay.setPosition((width - butPlay.getWidth()) / 2, (height - butPlay.getHeight()) / 2);
        butPlay.addListener(new InputListener() {
            // Returning true from touchDown is what makes scene2d deliver the later touchUp to
            // this listener, where the work happens.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.input.setOnscreenKeyboardVisible(false);
                if (!playPressed) {
                    playPressed = true;
                    client.nick = nickText.getText();
                    butPlay.setText("Connecting...");
                    String serverUrl = doHTTPRequest("http://game-data.example/data/v1", false, null);
                    // doHTTPRequest returns null on any failure, so each step resets playPressed
                    // and relabels the button to let the user tap again.
                    if (serverUrl == null) {
                        playPressed = false;
                        butPlay.setText("Error, Try again");
                    } else {
                        serverUrl = doHTTPRequest(serverUrl, true, serversLoc[serverSelect.getSelectedIndex()]);
                        if (serverUrl == null) {
                            playPressed = false;
                            butPlay.setText("Error, Try again");
                        } else {
                            serverUrl = "http://" + serverUrl;
                            try {
                                // setURI precedes connect; a malformed address surfaces only here
                                // as URISyntaxException and is handled like a failed request.
                                client.setURI(new URI(serverUrl));
                                client.connect();
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                                playPressed = false;
                                butPlay.setText("Error, Try again");
                            }
                        }
                    }
                }
            }
        });
        introStage.addActor(butPlay);

        //player nickname field
        TextField.TextFieldStyle textStyle = new TextField.TextFieldStyle();
        textStyle.background = skin.getDrawable("textfield");
        // Padding on the drawable insets the typed text 15 pixels from each side.
        textStyle.background.setLeftWidth(15);
        textStyle.background.setRightWidth(15);
        textStyle.fontColor = new Color(0.3f, 0.3f, 0.3f, 1);
        textStyle.messageFontColor = new Color(0.7f, 0.7f, 0.7f, 1);
        textStyle.font = systemFont;
        nickText = new TextField("", textStyle);
        nickText.setMessageText("Nick");
        nickText.setWidth(butPlay.getWidth());
        nickText.setHeight(butPlay.getHeight());
        // Stacked layout: the nick field sits 10 pixels above Play and the server select one
        // button height plus 20 pixels higher; with height 720 and button height 80, Play is at
        // y=320, nick at y=410 and the select at y=500.
        nickText.setPosition((width - butPlay.getWidth()) / 2, (height + butPlay.getHeight()) / 2 + 10);
        introStage.addActor(nickText);

        //server selection combo
        SelectBox.SelectBoxStyle selectStyle = new SelectBox.SelectBoxStyle();
        selectStyle.background = skin.getDrawable("textfield");
        selectStyle.background.setLeftWidth(15);
        selectStyle.fontColor = new Color(0.3f, 0.3f, 0.3f, 1);
        selectStyle.font = systemFont;
        selectStyle.scrollStyle = new ScrollPane.ScrollPaneStyle();
        selectStyle.listStyle = new List.ListStyle();
        selectStyle.listStyle.background = skin.getDrawable("white");
        selectStyle.listStyle.background.setLeftWidth(15);
        selectStyle.listStyle.font = systemFont;
        selectStyle.listStyle.fontColorSelected = new Color(0.3f, 0.3f, 0.3f, 1);
        selectStyle.listStyle.fontColorUnselected = new Color(0.7f, 0.7f, 0.7f, 1);
        selectStyle.listStyle.selection = skin.getDrawable("transparent");
        serverSelect = new SelectBox<>(selectStyle);
        serverSelect.setWidth(butPlay.getWidth());
        serverSelect.setHeight(butPlay.getHeight());
        serverSelect.setPosition((width - butPlay.getWidth()) / 2, (height + butPlay.getHeight() * 3) / 2 + 20);
        // Items are the readable labels; getSelectedIndex later indexes serversLoc in the same
        // order.
        serverSelect.setItems(serversReadable);
        introStage.addActor(serverSelect);

        //replay button
        final TextButton butReplay = new TextButton("replay", butStyle);
        butReplay.setWidth(butReplay.getWidth() * 2);
        butReplay.setHeight(butReplay.getHeight() * 2);
        butReplay.setPosition((width - butReplay.getWidth()) / 2, (height - butReplay.getHeight()) / 2);
        butReplay.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // The replay stage receives input only while connected and not playing; the tap
                // asks the client to send the nickname again.
                client.sendNickname();
            }
        });
        replayStage.addActor(butReplay);

        //feed button
        TextButton.TextButtonStyle feedStyle = new TextButton.TextButtonStyle();
        feedStyle.up = skin.getDrawable("feed");
        feedStyle.down = skin.getDrawable("feed");
        feedStyle.font = systemFont;
        final TextButton butFeed = new TextButton("", feedStyle);
        // Split sits at the bottom-left corner and feed right beside it, each a square of 0.2
        // times the screen height; with height 720 both are 144 pixels and feed starts at x=164.
        butFeed.setPosition(20 + 0.2f * height, 0);
        butFeed.setWidth(0.2f * height);
        butFeed.setHeight(0.2f * height);
        butFeed.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Feed and split act on touchDown, so one press sends one message at once without
                // waiting for release.
                client.sendFeed();
                return true;
            }
        });
        stage.addActor(butFeed);

        //split button
        TextButton.TextButtonStyle splitStyle = new TextButton.TextButtonStyle();
        splitStyle.up = skin.getDrawable("split");
        splitStyle.down = skin.getDrawable("split");
        splitStyle.font = systemFont;
        final TextButton butSplit = new TextButton("", splitStyle);
        butSplit.setPosition(0, 0);
        butSplit.setWidth(0.2f * height);
        butSplit.setHeight(0.2f * height);
        butSplit.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                client.sendSplit();
                return true;
            }
        });
        stage.addActor(butSplit);

        //joystick button
        TextButton.TextButtonStyle joystickStyle = new TextButton.TextButtonStyle();
        joystickStyle.up = skin.getDrawable("joystick");
        joystickStyle.down = skin.getDrawable("joystick");
        joystickStyle.font = systemFont;
        // Pad side is 0.45 of the screen height; listener coordinates are local to the pad, so
        // subtracting half the size gives the offset from its center.
        final float JOYSTICK_SIZE = 0.45f * height;
        final TextButton butJoystick = new TextButton("", joystickStyle);
        butJoystick.setPosition(width - JOYSTICK_SIZE, 0);
        butJoystick.setWidth(JOYSTICK_SIZE);
        butJoystick.setHeight(JOYSTICK_SIZE);
        // The indicator radius is a fifth of the pad size, and the circle rests at the pad center
        // when both raw offsets are zero.
        renderJoysR = JOYSTICK_SIZE / 5;
        renderJoysX = width - JOYSTICK_SIZE / 2;
        renderJoysY = JOYSTICK_SIZE / 2;
        butJoystick.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                joystickDown = true;
                joystickXraw = Math.max(x - JOYSTICK_SIZE / 2, -JOYSTICK_SIZE / 2);
                joystickYraw = Math.min(y - JOYSTICK_SIZE / 2, JOYSTICK_SIZE / 2);
                // The sign is taken separately because Math.pow on a negative base with a
                // non-integer exponent gives NaN; an offset of -10 becomes about -19.
                joystickX = (float) (Math.signum(joystickXraw) * Math.pow(Math.abs(joystickXraw), JOYSTICK_POW));
                joystickY = (float) (Math.signum(joystickYraw) * Math.pow(Math.abs(joystickYraw), JOYSTICK_POW));
                // Marks the new position for a fast send in sendMousePosition.
                mouseSendImm = true;
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Drags clamp each raw offset to plus or minus half the pad size, keeping the
                // indicator inside the pad; with a 324-pixel pad the range is -162 to 162.
                joystickXraw = Math.min(Math.max(x - JOYSTICK_SIZE / 2, -JOYSTICK_SIZE / 2), JOYSTICK_SIZE / 2);
                joystickYraw = Math.max(Math.min(y - JOYSTICK_SIZE / 2, JOYSTICK_SIZE / 2), -JOYSTICK_SIZE / 2);
                joystickX = (float) (Math.signum(joystickXraw) * Math.pow(Math.abs(joystickXraw), JOYSTICK_POW));
                joystickY = (float) (Math.signum(joystickYraw) * Math.pow(Math.abs(joystickYraw), JOYSTICK_POW));
                mouseSendImm = true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Release re-centers the indicator and stops position sends; joystickX and
                // joystickY keep their last values.
                joystickDown = false;
                joystickXraw = 0;
                joystickYraw = 0;

            }
        });
        stage.addActor(butJoystick);

        // The intro stage takes input first; render later switches to stage or replayStage
        // depending on the client state.
        Gdx.input.setInputProcessor(introStage);

        client = new AgarClient();
    }

    // performs a GET, or a POST with the given body, and returns the response text or null on failure
    private String doHTTPRequest(String urlStr, boolean isPost, String postData) {
        // ret stays null unless the whole body was read; lines are joined with no separator, so a
        // multi-line reply comes back as one string without line breaks.
        String ret = null;
        HttpURLConnection conn = null;
        try {
            String result = "";
            URL url = new URL(urlStr);
            // openConnection does not contact the server yet; the connection is made by
            // getOutputStream or getInputStream below.
            conn = (HttpURLConnection) url.openConnection();

            // Write POST data if it is a POST request
            if (!isPost)
                conn.setRequestMethod("GET");
            else {
                // setDoOutput turns the request into a POST; writeBytes keeps only the low byte of
                // each character of the body.
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(postData);
                wr.flush();
                wr.close();
            }

            // getInputStream throws IOException for error statuses such as 404 or 500, so those
            // also end with a null result.
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                result += line;
            }
            rd.close();
            ret = result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // disconnect runs in finally for success and failure alike.
            if (conn != null) conn.disconnect();
        }
        return ret;
    }

    // sends the mouse position to the server
    private void sendMousePosition() {
        // Nothing is sent unless the socket is open, the player is in game and the joystick is
        // held.
        if (client.isOpen() && client.isPlaying) {
            if (joystickDown) {
                final long now = new Date().getTime();
                long mouseDT = now - mousePosSendTime;
                // && binds tighter than ||, so a send happens after 100 ms in any case, or after
                // just 10 ms when a touch set mouseSendImm; 50 ms after the last send, only a new
                // touch triggers one.
                if (mouseDT > 100 || mouseSendImm && mouseDT > 10) {
                    mouseSendImm = false;
                    mousePosSendTime = now;
                    float mouseX = joystickX;
                    float mouseY = joystickY;

                    // Converts the curved offset from pixels to world units by dividing by the
                    // zoom ratio and adds the camera center, giving an absolute world target; with
                    // ratio 0.5, offset 19 and px 1000 the target x is 1038.
                    mouseX = mouseX / client.ratio + client.px;
                    mouseY = mouseY / client.ratio + client.py;

                    if (mouseX * mouseX + mouseY * mouseY < 64) {
                        return;
                    }

                    // Fixed 21-byte little-endian layout written at absolute offsets: a type byte
                    // at 0, the x and y doubles at 1 and 9, and a zero int at 17; array returns
                    // the whole backing array.
                    ByteBuffer buf = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
                    buf.put(0, (byte) 16);
                    buf.putDouble(1, mouseX);
                    buf.putDouble(9, mouseY);
                    buf.putInt(17, 0);

                    client.send(buf.array());
                }
            }
        }
    }

    /**
     * Called once per frame; parts and camera are updated before anything is drawn, so the grid,
     * culling and all world-to-screen math use this frame's center, and the position send comes
     * last with this frame's joystick state.
     */
    @Override
    public void render() {
        // One timestamp is shared by every updatePos call in the frame, so all items advance to
        // the same moment.
        final long timestamp = new Date().getTime();

        if (client.myParts.size() > 0) {
            client.updateZoom();

            // actualize the positions of the player's parts
            int x = 0, y = 0;
            final int n = client.myParts.size();
            for (int i = 0; i < n; i++) {
                AgarPoint mp = client.myParts.get(i);
                mp.updatePos(timestamp);

                // Each part adds its share mp.x / n, and the compound assignment narrows to int at
                // each step; parts at x=101 and x=200 give 50 and then 150.
                x += mp.x / n;
                y += mp.y / n;
            }
            //update the average position
            client.px = x;
            client.py = y;
        }

        Gdx.gl.glClearColor(1, 1, 1, 1);
        // Clears to white; the coverage bit is added only when the buffer format uses coverage
        // sampling.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glLineWidth(1);

        final float ratio = client.ratio;
        // Visible world size is the screen size in pixels divided by the zoom ratio.
        final float rWidth = width / ratio;
        final float rHeight = height / ratio;

        //render the background grid
        renderer.begin(ShapeRenderer.ShapeType.Line);
        renderer.setColor(0.56f, 0.56f, 0.56f, 0.3f);

        // Grid lines fall every 50 world units, with positions multiplied by ratio when drawn.
        // Java's % keeps the sign, so the start can be negative: rWidth 1000 and px 1230 give -730
        // % 50 = -30, so lines fall at -30.5, 19.5, 69.5 and so on.
        double gi = -0.5 + (rWidth / 2 - client.px) % 50;

        while (gi < rWidth) {
            renderer.line((float) gi * ratio, 0, (float) gi * ratio, rHeight * ratio);
            gi += 50;
        }

        // Same for the horizontal lines, using py and the visible height.
        gi = -0.5 + (-client.py + rHeight / 2) % 50;

        while (gi < rHeight) {
            renderer.line(0, (float) gi * ratio, rWidth * ratio, (float) gi * ratio);
            gi += 50;
        }
        renderer.end();

        // draw the sprites first, below the other items
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // Sprites are drawn in list order in their own filled batch, before and therefore beneath
        // the cells.
        for (int i = 0; i < client.sprites.size(); i++) {
            drawItem(client.sprites.get(i), timestamp);
        }
        renderer.end();

        // list of items that are still rendered
        java.util.List<AgarPoint> drawables = new ArrayList<>(client.drawables);

        while (drawables.remove(null))
            ;

        // order the drawable items in ascending order by size so the larger
        // items are drawn over the smaller ones.
        Collections.sort(drawables, new Comparator<AgarPoint>() {
            @Override
            public int compare(AgarPoint o1, AgarPoint o2) {
                // Ascending size, so larger items are drawn later and cover smaller ones; equal
                // sizes keep their order since Collections.sort is stable.
                return o1.size > o2.size ? 1 : o1.size < o2.size ? -1 : 0;
            }
        });

        // draw the drawable items
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        for (int i = 0; i < drawables.size(); i++) {
            drawItem(drawables.get(i), timestamp);
        }
        renderer.end();

        // if not connected, show the intro screen
        if (!client.isOpen()) {
            // While disconnected, the intro stage is updated and drawn over the world.
            introStage.act();
            introStage.draw();
        }
        //if the player is playing
        else if (client.isPlaying) {
            if (bannerShown) {
                if (adsController != null) {
                    adsController.hideBannerAd();
                }
                bannerShown = false;
            }

            // The input processor is reassigned every frame while playing, so the controls take
            // over as soon as the client reports play.
            Gdx.input.setInputProcessor(stage);
            stage.draw();

            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            renderer.begin(ShapeRenderer.ShapeType.Filled);
            renderer.setColor(0, 0, 0, 0.5f);
            // Translucent leaderboard panel in the upper left: a quarter of the screen width, from
            // mid-height to 10 pixels below the top.
            renderer.rect(10, height / 2, 0.25f * width, height / 2 - 10);
            renderer.end();

            //draw the joystick
            Gdx.gl.glLineWidth(12);
            renderer.begin(ShapeRenderer.ShapeType.Line);
            renderer.setColor(1, 1, 1, 0.9f);
            renderer.circle(renderJoysX + joystickXraw, renderJoysY + joystickYraw, renderJoysR);
            renderer.end();

            //draw the leaderboard names
            batch.begin();
            final int TOP_SZ = client.topNames.size();
            for (int i = 0; i < TOP_SZ; i++) {
                // Integer arithmetic: (height / 2 - 18) / TOP_SZ truncates, so with height 720 and
                // ten names the rows step down by 34 pixels from y=705.
                final float y = height - (height / 2 - 18) / TOP_SZ * i - 15;
                // The color is reset per row, since a tinted row would otherwise leave the font
                // red for the rows after it.
                systemFont.setColor(1, 1, 1, 1);
                String name;
                try {
                    // topIDs may be shorter than topNames; the first missing entry ends the list.
                    // Rows whose ID is in client.myIDs are tinted red.
                    if (client.myIDs.indexOf(client.topIDs.get(i)) != -1) {
                        systemFont.setColor(1, 0.56f, 0.56f, 1);
                    }
                    name = client.topNames.get(i);
                } catch (IndexOutOfBoundsException e) {
                    break;
                }

                // Empty names get a placeholder; a null name passes through unchanged.
                if (name != null && name.length() == 0) {
                    name = "An unnamed cell";
                }

                systemFont.draw(batch, (i + 1) + ". " + name, 20, y);
            }

            batch.end();
        }
        //if the player is dead.
        else {
            // A pad still held loses its touchUp once the replay stage takes input.
            stage.cancelTouchFocus();
            // Every state other than disconnected or playing, including connected but not yet
            // spawned, shows the replay screen.
            Gdx.input.setInputProcessor(replayStage);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            //shade the screen and show the replay button
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            // Light gray shading over the whole screen, under the replay button.
            renderer.setColor(0.2f, 0.2f, 0.2f, 0.2f);
            renderer.rect(0, 0, width, height);
            renderer.end();
            replayStage.draw();
            // show the banner ad if it isn't shown yet
            if (!bannerShown && adsController != null) {
                bannerShown = true;
                adsController.showBannerAd();
            }
        }

        // Blending is turned off after all drawing and enabled again at the start of the next
        // frame.
        Gdx.gl.glDisable(GL20.GL_BLEND);

        //send the current mouse position
        sendMousePosition();
    }

    /**
     * Must be called inside an open filled ShapeRenderer batch, which is still open on return.
     * Items whose circle plus margin lies wholly outside the view are skipped before their
     * position is updated, and a NullPointerException silently skips the item.
     */
    private void drawItem(AgarPoint p, long timestamp) {
        try {
            if (!shouldRender(p.x, p.y, p.size)) return;

            //actualize an item's position and decrease its alpha if it is dead
            float alpha = 1 - p.updatePos(timestamp);

            // Only destroyed items fade: alpha is 1 minus the value from updatePos, and live items
            // are forced opaque.
            if (!p.destroyed) {
                alpha = 1;
            }

            final float ratio = client.ratio;

            // Viruses use their own fixed colors and ignore alpha.
            if (p.isVirus) {
                drawVirus(p.x, p.y, p.size, ratio);
            } else {
                renderer.setColor(p.colorR / 255f, p.colorG / 255f, p.colorB / 255f, alpha);

                drawWobblingCircle(p.x, p.y, p.size, ratio, p.wobble, p);

                // Cells larger than 9 get a translucent white inner disc with radius size minus
                // 10.
                if (p.size > 9) {
                    renderer.setColor(1, 1, 1, 0.2f);
                    //noinspection SuspiciousNameCombination
                    renderer.circle((p.x - client.px) * ratio + width / 2, (p.y - client.py) * ratio + height / 2, (p.size - 10) * ratio);
                }

                if (!p.destroyed) {
                    // The shape batch is ended before drawName starts the sprite batch, since both
                    // cannot be active together, then restarted so the caller's loop can go on;
                    // destroyed items get no name.
                    renderer.end();
                    drawName(p);
                    renderer.begin(ShapeRenderer.ShapeType.Filled);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Fits the name to the cell: the scale is the smaller of 1.6 times the on-screen radius over
     * the text width and the radius over the text height, measured with the 28-pixel font. Below
     * 0.8 it switches to the small font at double scale, above 2 to the large font at half scale,
     * and the applied scale never goes below 1. Radius 50, ratio 1 and a 100 by 20 text give
     * min(0.8, 2.5) = 0.8, so the normal font at scale 1.
     */
    private void drawName(AgarPoint p) {
        // draw the text of the player in the appropriate size
        batch.begin();
        final float ratio = client.ratio;
        try {
            GlyphLayout gl = new GlyphLayout();
            gl.setText(font, p.name);

            float w = gl.width;
            float h = gl.height;

            // An empty name measures zero width and draws nothing; dividing by that width would
            // make the scale infinite.
            if (w > 0) {
                font.setColor(1, 1, 1, 1);
                float scl = (float) Math.min(1.6 * ratio * p.size / w, p.size * ratio / h);
                BitmapFont f = font;
                if (scl < 0.8) {
                    // use the small font, if it is too small
                    scl *= 2;
                    f = fontSmall;
                } else if (scl > 2) {
                    // use the large font, if it is too large
                    scl /= 2;
                    f = fontLarge;
                }
                f.getData().setScale(Math.max(1, scl));
                // Re-measured with the chosen font and scale, so the text is centered on the cell
                // at its final size.
                gl.setText(f, p.name);
                w = gl.width;
                h = gl.height;
                //noinspection SuspiciousNameCombination
                f.draw(batch, gl, (p.x - client.px) * ratio + width / 2 - w / 2, (p.y - client.py) * ratio + height / 2 + h / 2);
            }
        } catch (NullPointerException ignored) {
        }
        // Only the default font is reset here; the small and large fonts get their scale set
        // before each use.
        font.getData().setScale(1);
        batch.end();
        // SpriteBatch.end turns blending off, so it is enabled again for the shapes drawn after
        // the name.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Culls in world units: the item is drawn unless its bounding square, grown by a 40-unit
     * margin, lies entirely left of, below, right of or above the view centered on px and py with
     * half sizes width/2/ratio and height/2/ratio.
     */
    private boolean shouldRender(float x, float y, float r) {
        final float margin = 40;
        return !(x + r + margin < client.px - width / 2 / client.ratio
                || y + r + margin < client.py - height / 2 / client.ratio
                || x - r - margin > client.px + width / 2 / client.ratio
                || y - r - margin > client.py + height / 2 / client.ratio);
    }

    /**
     * Draws a filled cell as a triangle fan around its center, with the vertex count chosen from
     * the on-screen radius. From 9 up to 100 pixels, each vertex radius is interpolated from the
     * wobble array and smoothed, and the point is asked to update its wobble. Outside that range
     * the outline is a plain regular polygon.
     */
    private void drawWobblingCircle(float x, float y, float r, float ratio, float[] wobble, AgarPoint p) {
        boolean do_wobble = true;
        int nvertices;
        //the level of the wobble is based on the drawn size of the player on the screen
        float seen = r * ratio;
        if (seen < 9) { //no wobbling if the player is too small there is no effect
            do_wobble = false;
            nvertices = 8;
        } else if (seen < 24) //little wobbling for increasing the performance.
            nvertices = 24;
        else if (seen < 100) //more wobbling because player could be seen clearly
            nvertices = 48;
        else { //no wobbling for very large cells
            do_wobble = false;
            nvertices = 96;
        }

        float[] radius = new float[nvertices];
        float[] radius_sum = new float[nvertices];
        float[] vertices_x = new float[nvertices];
        float[] vertices_y = new float[nvertices];

        int i;
        for (i = 0; i < nvertices; i++) {
            float r1 = r;
            // add wobble points
            if (do_wobble) {
                // perwobble vertices share one wobble segment; with 24 vertices and 6 wobble
                // values it is 4, and vertex 5 lies a quarter of the way from wobble[1] to
                // wobble[2], with next wrapping to 0 after the last value so the outline closes.
                int perwobble = nvertices / wobble.length;
                int prev = i / perwobble, next = prev + 1;
                if (next >= wobble.length) {
                    next = 0;
                }
                r1 += (wobble[prev] + (wobble[next] - wobble[prev]) * ((float) i / perwobble - prev)) * ratio;
            }

            radius[i] = r1;
        }

        // smooth the radii with a moving average over one wobble segment
        if (do_wobble) {
            // Forward moving average with wrap-around over one segment; radius is overwritten in
            // place, so windows that wrap past the end read already smoothed values from the
            // start.
            final int window = nvertices / wobble.length;
            for (i = 0; i < nvertices; i++) {
                radius_sum[i] = 0;
                for (int j = 0; j < window; j++) {
                    radius_sum[i] += radius[(i + j) % nvertices];
                }
                radius[i] = radius_sum[i]/window;
            }
            p.updateWobble();
        }

        float r2;
        for (i = 0; i < nvertices; i++) {
            r2 = radius[i];
            // nvertices / 2 is integer division and the angle is 2 * pi * i / nvertices; with 8
            // vertices the step is 45 degrees.
            float tmpX = (float) (r2 * Math.cos(i * Math.PI / (nvertices / 2)));
            float tmpY = (float) (r2 * Math.sin(i * Math.PI / (nvertices / 2)));

            // squash the vertices that cross the map boundaries
            float xtmp = x + tmpX;
            float ytmp = y + tmpY;
            // Vertices past the map bounds keep only 30% of their overshoot; with left at 0, a
            // vertex at -20 is drawn at -6.
            if (xtmp < client.left) {
                xtmp = client.left + (xtmp - client.left) * 0.3f;
            } else if (xtmp > client.right) {
                xtmp = client.right + (xtmp - client.right) * 0.3f;
            }

            if (ytmp < client.bottom) {
                ytmp = client.bottom + (ytmp - client.bottom) * 0.3f;
            } else if (ytmp > client.top) {
                ytmp = client.top + (ytmp - client.top) * 0.3f;
            }

            // World to screen: subtract the camera center, scale by ratio and shift to the screen
            // center.
            vertices_x[i] = (xtmp - client.px) * ratio + width / 2;
            vertices_y[i] = (ytmp - client.py) * ratio + height / 2;
        }

        final float cX = (x - client.px) * ratio + width / 2;
        final float cY = (y - client.py) * ratio + height / 2;
        // nvertices - 1 triangles join neighboring vertices; the closing one below links the last
        // vertex back to the first.
        for (i = 0; i < nvertices - 1; i++) {
            renderer.triangle(cX, cY, vertices_x[i], vertices_y[i], vertices_x[i + 1], vertices_y[i + 1]);
        }

        // finish drawing the circle
        renderer.triangle(cX, cY, vertices_x[nvertices - 1], vertices_y[nvertices - 1], vertices_x[0], vertices_y[0]);
    }

    /**
     * Draws a virus as a spiky green disc of 180 outline vertices plus a translucent inner disc;
     * unlike regular cells, it ignores the map bounds and the item's alpha.
     */
    private void drawVirus(float x, float y, float r, float ratio) {

        int nvertices = 180;
        float vvar = 4.5f;

        double tmpX, tmpY;
        float[] vertices_x = new float[nvertices], vertices_y = new float[nvertices];

        int i;
        float r1;

        float cX = (x - client.px) * ratio + width / 2;
        float cY = (y - client.py) * ratio + height / 2;

        // get the vertices of the green belly of the virus
        for (i = 0; i < nvertices; i++) {
            // i % vvar is a float remainder cycling 0, 1, 2, 3, 4, 0.5, 1.5, 2.5, 3.5 every 9
            // vertices, so the world radius swings between r + 4.5 at remainder 0 and r - 1.5 at 2
            // or 2.5; i=4 gives r + 3.
            r1 = ratio * (Math.abs(i % vvar - vvar / 2) * 3 + r - vvar / 2);

            // PI / 90 is 2 degrees, so 180 vertices close the full circle.
            tmpX = r1 * Math.cos(i * Math.PI / 90);
            tmpY = r1 * Math.sin(i * Math.PI / 90);

            vertices_x[i] = (float) (cX + tmpX);
            vertices_y[i] = (float) (cY + tmpY);
        }

        // draw the green belly
        renderer.setColor(0, 1, 0, 1);

        for (i = 0; i < nvertices - 1; i++) {
            renderer.triangle(cX, cY, vertices_x[i], vertices_y[i], vertices_x[i + 1], vertices_y[i + 1]);
        }
        renderer.triangle(cX, cY, vertices_x[nvertices - 1], vertices_y[nvertices - 1], vertices_x[0], vertices_y[0]);

        // draw the mucus around the inner body of the virus
        renderer.setColor(1, 1, 1, 0.3f);
        // The inner disc has radius r - 10, scaled by ratio, like the inner disc of regular cells.
        renderer.circle(cX, cY, (r - 10) * ratio);
    }
}
