package tr.com.meldelia.agar;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.stubbing.Answer;

/**
 * Runs AgarMobile on libGDX's headless backend, with a mocked GL that accepts every shader.
 */
public class AgarMobileTest {
    private AgarMobile game;
    private AdsController ads;

    @BeforeClass
    public static void startHeadless() {
        new HeadlessApplication(new ApplicationAdapter() {
        });
    }

    @Before
    public void createGame() {
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        Answer<Void> statusOk = inv -> {
            int pname = inv.getArgument(1);
            if (pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS)
                ((IntBuffer) inv.getArgument(2)).put(0, 1);
            return null;
        };
        doAnswer(statusOk).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
        doAnswer(statusOk).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
        Gdx.gl = Gdx.gl20 = gl;
        Graphics graphics = mock(Graphics.class);
        when(graphics.getWidth()).thenReturn(1280);
        when(graphics.getHeight()).thenReturn(720);
        when(graphics.getBufferFormat()).thenReturn(new Graphics.BufferFormat(8, 8, 8, 8, 16, 0, 0, false));
        Gdx.graphics = graphics;
        Gdx.input = mock(Input.class);
        ads = mock(AdsController.class);
        game = new AgarMobile(ads);
        game.create();
    }

    private Stage lastInputStage() {
        ArgumentCaptor<InputProcessor> captor = ArgumentCaptor.forClass(InputProcessor.class);
        verify(Gdx.input, atLeastOnce()).setInputProcessor(captor.capture());
        return (Stage) captor.getValue();
    }

    @SuppressWarnings("unchecked")
    private <T extends Actor> T find(Stage stage, Class<T> type) {
        for (Actor actor : stage.getActors())
            if (type.isInstance(actor))
                return (T) actor;
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void createBuildsTheIntroScreen() {
        game.render();
        Stage intro = lastInputStage();
        SelectBox<?> region = find(intro, SelectBox.class);
        assertEquals(9, region.getItems().size);
        assertEquals("US West", region.getSelected());
        assertEquals("Nick", find(intro, TextField.class).getMessageText());
        assertEquals("Play", find(intro, TextButton.class).getText().toString());
    }
}
