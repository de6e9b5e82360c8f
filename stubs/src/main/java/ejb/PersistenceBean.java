// Stand-in for the framework's persistence EJB: reads of the data of the framework running in this JVM.
package ejb;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class PersistenceBean {

    public DataObject get(SelectQuery select) throws DataAccessException {
        return DataAccess.get(select);
    }
}
