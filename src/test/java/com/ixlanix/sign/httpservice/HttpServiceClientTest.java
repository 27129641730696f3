package com.ixlanix.sign.httpservice;

import static com.ixlanix.sign.BackEnd.count;
import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlanix.sign.BackEnd;
import com.ixlanix.sign.httpservice.dto.AuthTokenDTO;
import com.ixlanix.sign.httpservice.dto.RegisterLocationDTO;
import com.ixlanix.sign.httpservice.dto.SerialNumberDTO;
import com.ixlanix.sign.httpservice.response.Response;
import com.ixlanix.sign.utils.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceClientTest {
    final List<Response> answers = new ArrayList<>();
    /**
     * Keeps every reply in arrival order; the test does not rely on that order.
     */
    final HttpServiceCallback keep = (response, auxObj) -> answers.add(response);

    @Test
    public void callsWithNoScreenYetHandBackWhatTheBackEndAnswered() throws Exception {
        BackEnd.start();
        String serial = BackEnd.register();
        String token = SharedPreferencesUtil.getAuthToken();

        Response authToken = HttpServiceClient.getAuthToken(serial);
        assertEquals(200, authToken.responseCode);
        assertEquals(token, ((AuthTokenDTO) authToken.baseDTO).getAuthToken());
        // An unknown serial number is answered with 412 instead of a token.
        assertEquals(412, HttpServiceClient.getAuthToken("SN-unknown").responseCode);
        // A software key is a licence: the stand-in refuses it.
        assertNull(HttpServiceClient.getSoftwareKey(serial));

        HttpServiceClient.getSoftwareKeyAsync(serial, keep);
        HttpServiceClient.getSoftwareKeyNameAsync(serial, token, keep);
        HttpServiceClient.setDeviceInfoAsync(serial, token, 1, 50, keep);
        HttpServiceClient.getSerialNumberAsync(keep);
        // Four calls must give four replies, whatever their order.
        waitFor(() -> answers.size() == 4);
        int refused = 0;
        for (Response answer : answers) {
            refused += answer.responseCode == 412 ? 1 : 0;
            if (answer.baseDTO instanceof SerialNumberDTO) {
                assertTrue(((SerialNumberDTO) answer.baseDTO).getSerialNumber().matches("SN\\d{6}"));
            }
        }
        // The two software-key calls are expected to be the refused ones; the device info and the
        // serial number succeed.
        assertEquals(2, refused);
        // The version numbers go into the body as strings, and exactly one such call must have
        // arrived.
        assertEquals(1, count("SetDeviceInfo", serial, "\"CurrentApkVersion\":\"1\",\"CurrentDexVersion\":\"50\""));
    }

    @Test
    public void registerLocationAnswers() throws Exception {
        // A null reply is read as a failed connection and yields that fixed message.
        assertEquals("Connection problem.", new RegisterLocationDTO(null).getErrorMessage());
        RegisterLocationDTO registered = new RegisterLocationDTO(new JSONObject("{\"authToken\": \"t\"}"));
        assertEquals("t", registered.getAuthToken());
        assertNull(registered.getErrorMessage());
        assertFalse(registered.isEmailInUse());
        RegisterLocationDTO refused = new RegisterLocationDTO(new JSONObject("{\"errorMessage\": \"Taken.\", \"emailInUse\": false}"));
        // A reply without authToken has no token.
        assertNull(refused.getAuthToken());
        assertEquals("Taken.", refused.getErrorMessage());
        assertTrue(refused.isEmailInUse());
    }
}
