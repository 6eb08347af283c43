package imageserver.archive.webapp.web;

import imageserver.archive.webapp.domain.QueryArguments;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * This controller is responsible for handling the initial query and for
 * creating a new query from the results page.
 */
public class QueryController extends SimpleFormController {
        
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * The command class and name match those set in ResultsController, so the query form binds to
     * the same QueryArguments command there.
     */
    public QueryController() {
        logger.debug("QUERY CONTROLLER instantiated.");
        setFormView("query");
        setSuccessView("results");
        setCommandClass(QueryArguments.class);
        setCommandName("commandQuery");
    }
    
    /**
     * We handle this by creating a session and passing its ID to the
     * form view.
    */
    
    protected ModelAndView showForm(HttpServletRequest request,
        HttpServletResponse response, BindException bex)
        throws Exception 
    {
        // getSession(true) creates a session when none exists, so the ID handed to the view always
        // belongs to a live session.
        HttpSession session = request.getSession(true);
        logger.info("QueryController showForm():  session created is " 
            + session.getId());
        ModelAndView formView = new ModelAndView(getFormView(), bex.getModel()); 
        formView.addObject("sessionID", session.getId());
        return formView;
    }

}
// End of file
