-- Tracker database (is_db): requests, their tasks, and the move and find commands logged for them.
CREATE TABLE IF NOT EXISTS masterrequest (id serial PRIMARY KEY, requesttype varchar(32), fromnode varchar(255),
  status varchar(8), request_ts timestamp, updated_ts timestamp, userid varchar(255), description text);
CREATE TABLE IF NOT EXISTS tasks (id serial PRIMARY KEY, imagekey varchar(255), rid integer, tonode varchar(255),
  status varchar(8));
CREATE TABLE IF NOT EXISTS movecmds (id serial PRIMARY KEY, imagekey varchar(255), scope varchar(32), rid integer,
  status varchar(8), trynum integer DEFAULT 1, errmsg text, tonode varchar(255), fromnode varchar(255),
  endnode varchar(255), updatedtstamp timestamp, createdtstamp timestamp);
CREATE TABLE IF NOT EXISTS findcmds (id serial PRIMARY KEY, result varchar(8), errmsg text, imagesfound integer,
  query text, imagekey varchar(255), trynum integer DEFAULT 1, createdtstamp timestamp, updatedtstamp timestamp,
  rid integer, endnode varchar(255), curnode varchar(255));
