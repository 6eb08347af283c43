/*
 * Holds shared constants: TrkrConst pairs each tracker field with its string key, and Status lists
 * the status codes.
 */
package imageserver.router;

public class Constants {
    public enum TrkrConst {
        MOVE("move"),
        FIND("find"),
        REQID("requestID"),
        IMG("imageKey"),
        IMGFOUND("imagesFound"),
        STATUS("status"),
        ERRMSG("errMessage"),
        UPDATE("status_update"),
        CTSATMP("createdtstamp"),
        UTSTAMP("updatedtstamp"),
        TO("toPACSNode"),
        FROM("fromPACSNode"),
        END("endNode"),
        CUR("curNode");
        /**
         * Both toString and getName return this key, so concatenating REQID into a string yields
         * "requestID".
         */
        private String strVal;
        private TrkrConst(String value) {
            this.strVal = value;
        }

        public String getName() {
            return strVal;
        }

        @Override
        public String toString() {
            return strVal;
        }
    }

    public enum Status {
        SUC,
        ERR,
        MOV,
        PEN,
        RET
    }
}
