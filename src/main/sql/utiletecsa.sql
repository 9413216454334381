-- Source of the asset DB src/main/assets/utiletecsa that DataBaseHelper.copyDBFromAssets copies at start.
-- Schema as MainDatabaseHelper creates and reads it (version 1). Rebuild with:
--   rm -f src/main/assets/utiletecsa && sqlite3 src/main/assets/utiletecsa < src/main/sql/utiletecsa.sql
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE municipio(id INTEGER PRIMARY KEY,provinciaId INTEGER REFERENCES provincia,municipioName TEXT);
CREATE TABLE provincia(id INTEGER PRIMARY KEY,provinciaName TEXT);
CREATE TABLE instalacion(id INTEGER PRIMARY KEY,municipioId INTEGER REFERENCES municipio,tipoInstalacionId INTEGER REFERENCES tipoinstalacion,instalacionName TEXT, instalacionPosicion INTEGER, instalacionDireccion TEXT, instalacionDescripcion TEXT, instalacionGeoPointX REAL, instalacionGeoPointY REAL );
CREATE TABLE tipoinstalacion(id INTEGER PRIMARY KEY,tipoInstalacionName TEXT);
INSERT INTO tipoinstalacion VALUES (1,'Zona Wifi'),(2,'Sala de navegación'),(3,'Punto de acceso');
INSERT INTO provincia VALUES (1,'Pinar del Río'),(2,'Artemisa'),(3,'La Habana'),(4,'Mayabeque'),(5,'Matanzas'),
 (6,'Cienfuegos'),(7,'Villa Clara'),(8,'Sancti Spíritus'),(9,'Ciego de Ávila'),(10,'Camagüey'),(11,'Las Tunas'),
 (12,'Holguín'),(13,'Granma'),(14,'Santiago de Cuba'),(15,'Guantánamo'),(16,'Isla de la Juventud');
INSERT INTO municipio VALUES (1,1,'Pinar del Río'),(2,2,'Artemisa'),(3,3,'Plaza de la Revolución'),(4,4,'San José de las Lajas'),
 (5,5,'Matanzas'),(6,6,'Cienfuegos'),(7,7,'Santa Clara'),(8,8,'Sancti Spíritus'),(9,9,'Ciego de Ávila'),(10,10,'Camagüey'),
 (11,11,'Las Tunas'),(12,12,'Holguín'),(13,13,'Bayamo'),(14,14,'Santiago de Cuba'),(15,15,'Guantánamo'),(16,16,'Nueva Gerona');
