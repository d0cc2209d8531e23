/*
 * Handles a login request by passing the username and password parameters to the injected service
 * and choosing a marker view. A non-null user object is stored in the session and the success view
 * returned; otherwise the login-required view is returned.
 */
package cz.brireno.smartclient.mvc;

import cz.brireno.smartclient.data.UzivatelAdministraceVO;
import cz.brireno.smartclient.service.ScLoginService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class ScLoginController extends AbstractController {

    private ScLoginService scLoginService;

    public void setScLoginService(ScLoginService scLoginService) {
        this.scLoginService = scLoginService;
    }

    protected ModelAndView handleRequestInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            String username = req.getParameter("username");
            String password = req.getParameter("password");
            UzivatelAdministraceVO uvo = scLoginService.login(username, password);
            if (uvo != null) {
                // getSession() creates a session if none exists, so later requests can read the
                // user under this key.
                req.getSession().setAttribute("reoxadmin_uzivatel", uvo);
                return new ModelAndView("/administrace/isomorphic/login/loginSuccessMarker");
            }
        } catch (Exception e) {
            // Any exception, including a missing service, becomes the login-required view rather
            // than an error.
            return new ModelAndView("/administrace/isomorphic/login/loginRequiredMarker");
        }

        // Reached when the service returns null.
        return new ModelAndView("/administrace/isomorphic/login/loginRequiredMarker");
    }
}
