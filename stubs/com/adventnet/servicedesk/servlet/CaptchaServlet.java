// Stand-in for the help desk platform's captcha servlet: the captcha image is not rebuilt.
package com.adventnet.servicedesk.servlet;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the captcha of a form (parameter form, such as submit_request or register): a random
 * text kept in the session attribute <form>_captcha_text. The platform draws it as an image;
 * this stand-in answers the text itself.
 */
public class CaptchaServlet extends HttpServlet {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String form = request.getParameter("form");
        if (form == null || !form.matches("[A-Za-z_]+")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No form");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        request.getSession(true).setAttribute(form + "_captcha_text", text.toString());
        response.setContentType("text/plain");
        response.getWriter().print(text);
    }
}
